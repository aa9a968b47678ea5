/*
 * Shows one page-by-page list of orders with order type "2" for the borrow type in the fragment
 * arguments, using OrderReturnAdapter for the rows. onCreateView inflates the layout once and runs
 * initData, which wires the views and requests the first page through loadOrders. The cursor in
 * lastId decides whether a response replaces the rows ("0") or appends to them, and the server's
 * last_id then becomes the next cursor. Refresh, an empty-view tap and the adapter's
 * return-confirmed callback reset the cursor and reload. The fragment also refreshes itself
 * whenever it becomes hidden.
 */
package com.share.book.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.share.book.R;
import com.share.book.activity.base.BaseFragment;
import com.share.book.adapter.OrderReturnAdapter;
import com.share.book.api.ApiUrls;
import com.share.book.utils.BookJsonParser;
import com.share.book.utils.NetworkUtils;
import com.share.book.utils.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

/**
 * OrderReturnAdapter reports confirmed returns through ReturnListener, and that callback reloads
 * the list from the start.
 */
public class OrderList2Fragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener, OrderReturnAdapter.ReturnListener {
    private View rootView;
    private RecyclerView recyclerView;
    private OrderReturnAdapter adapter;
    private SwipeRefreshLayout swipeLayout;

    private String borrowType;
    /**
     * Paging cursor sent as last_id. "0" requests the first page and selects the replace branch in
     * the callback; a successful response overwrites it with the server's last_id.
     */
    private String lastId = "0";
    /**
     * Copied from have_next on each successful response; onLoadMoreRequested fetches only while it
     * is true.
     */
    private boolean hasNext = false;

    private View emptyView;

    /**
     * initViews needs rootView already inflated, and getArguments() must return a bundle because
     * it is dereferenced without a check.
     */
    private void initData(){
        borrowType = getArguments().getString("borrow_type");
        initViews();
        loadOrders();
    }

    private void initViews() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview_list);

        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeLayout);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeColors(Color.rgb(47, 223, 189));

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter takes the borrow type along with this listener; note that the argument order
        // differs from the other order adapters.
        adapter = new OrderReturnAdapter(borrowType, this);
        // Lets the adapter call onLoadMoreRequested when the list reaches its end.
        adapter.setOnLoadMoreListener(this, recyclerView);
        adapter.openLoadAnimation(1);
        recyclerView.setAdapter(adapter);

        //for empty view
        emptyView = getActivity().getLayoutInflater().inflate(R.layout.empty_view, (ViewGroup)recyclerView.getParent(), false);
        // A tap on the empty view restarts from the first page.
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lastId = "0";
                loadOrders();
            }
        });
    }

    private void loadOrders() {
        // Without network this variant shows no toast. It closes the host activity only when the
        // fragment is still attached, so getActivity() is not null there.
        if(!NetworkUtils.isNetworkAvailable(context)){
            if(getActivity() !=null) {
                getActivity().finish();
            }
        } else {
            showLoading();
            // tk is derived by ApiUrls.orderListUrl from the cursor, borrow type and order type
            // "2" in query form, so it has to be rebuilt whenever any of those posted values
            // changes.
            OkHttpUtils.post()
                    .url("https://api.bookshare.example/index.php?&c=Order&a=orderList")
                    .params(ApiUrls.commonParams())
                    .addParams("borrow_type", borrowType)
                    .addParams("order_type", "2")
                    .addParams("last_id", lastId)
                    .addParams("tk", ApiUrls.orderListUrl("&last_id="+lastId+"&borrow_type="+borrowType+"&order_type=2"))
                    .build()
                    .execute(new StringCallback() {
                        @Override

                        public void onResponse(String response, int id) {
                            try {
                                dismissLoading();

                                JSONObject jsonObject = JSON.parseObject(response);

                                // A non-zero errorCode only toasts errorMsg; the cursor and rows
                                // stay as they were.
                                if (jsonObject.getInteger("errorCode") == 0) {
                                    JSONObject data = jsonObject.getJSONObject("data");

                                    // 开始解析订单
                                    hasNext = data.getBoolean("have_next");
                                    // When have_next is false, load-more is turned off and the end
                                    // is signalled. Here loadMoreComplete runs in that branch and
                                    // again in each data branch below.
                                    if (hasNext) {
                                        adapter.setEnableLoadMore(true);
                                    }
                                    else {
                                        adapter.setEnableLoadMore(false);
                                        adapter.loadMoreEnd(true);
                                        adapter.loadMoreComplete();
                                    }

                                    // The cursor is still the one the request used, so "0" means
                                    // the rows are replaced rather than appended.
                                    if (lastId.equals("0")) {
                                        swipeLayout.setRefreshing(false);

                                        // A null or empty first page clears the adapter and shows
                                        // the tappable emptyView.
                                        if(BookJsonParser.parseOrderRecords(data.getJSONArray("list")) == null || BookJsonParser.parseOrderRecords(data.getJSONArray("list")).size()==0){
                                            adapter.setNewData(null);

                                            adapter.setEmptyView(emptyView);
                                        }else {
                                            adapter.setNewData(BookJsonParser.parseOrderRecords(data.getJSONArray("list")));
                                        }
                                        adapter.loadMoreComplete();
                                    }else {
                                        // Later pages are appended after the existing rows, and
                                        // the loading-more footer is cleared.
                                        adapter.addData(BookJsonParser.parseOrderRecords(data.getJSONArray("list")));
                                        adapter.loadMoreComplete();
                                    }
                                    // The server's last_id is kept as the next cursor.
                                    lastId = data.getString("last_id");


                                } else {
                                    ToastUtils.showToast( jsonObject.getString("errorMsg"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Repeated outside the try so the indicator is hidden even when JSON
                            // parsing failed.
                            dismissLoading();
                        }
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            // The cursor is left as it was, so a retry requests the same page.
                            dismissLoading();
                        }
                    });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The first call inflates the layout and loads data. Later calls return the cached view
        // after detaching it from its previous parent, since a view cannot be added to a second
        // parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.common_recyclerview_layout, container, false);
            initData();
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }



    @Override
    public void onRefresh() {
        // The guard covers a refresh that arrives before initViews has found the swipe layout, for
        // example through onHiddenChanged.
        if(swipeLayout != null) {
            swipeLayout.setRefreshing(false);
        }
        lastId = "0";
        loadOrders();
    }

    @Override
    public void onLoadMoreRequested() {

        // When no further page exists, the adapter is told that paging has ended instead of
        // starting a request.
        if (hasNext) {
            loadOrders();
        } else {
            adapter.loadMoreEnd();
        }
    }

    @Override
    public void onReturnConfirmed() {
        lastId = "0";
        loadOrders();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding the fragment triggers a full refresh from "0", so it already holds fresh data
        // when it is shown again.
        if(hidden) {
            this.onRefresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
