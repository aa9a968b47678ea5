/*
 * Shows one page-by-page list of orders with order type "4" for the borrow type in the fragment
 * arguments, using CancelOrderAdapter for the rows. onCreateView inflates once and runs initData,
 * which wires the views and starts the first load. loadOrders records the cursor it sends, and the
 * callback ignores the answer if lastId has changed in the meantime. Accepted answers replace the
 * rows when the cursor is "0" and append them otherwise, then store the server's last_id for the
 * next page. Refresh, an empty-view tap and the adapter's order-change callback reset the cursor
 * to "0".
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
import com.share.book.adapter.CancelOrderAdapter;
import com.share.book.api.ApiUrls;
import com.share.book.utils.BookJsonParser;
import com.share.book.utils.NetworkUtils;
import com.share.book.utils.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

/**
 * Shares CancelOrderAdapter and its OrderChangeListener contract with the order-type-3 list; only
 * the posted order type differs in the request.
 */
public class OrderList4Fragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener,CancelOrderAdapter.OrderChangeListener{
    private View rootView;
    private RecyclerView recyclerView;
    private CancelOrderAdapter adapter;
    private SwipeRefreshLayout swipeLayout;

    private String borrowType;
    /**
     * Cursor sent as last_id. "0" asks for the first page and picks the replace branch; every
     * accepted response overwrites it with the server's last_id.
     */
    private String lastId = "0";
    /**
     * Holds have_next from the latest accepted response; onLoadMoreRequested only fetches while it
     * is true.
     */
    private boolean hasNext = false;

    private View emptyView;

    /**
     * Needs rootView inflated first and a non-null arguments bundle carrying borrow_type.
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
        // The adapter takes only this listener, which receives onOrderChanged.
        adapter = new CancelOrderAdapter( this);
        // Lets the adapter call onLoadMoreRequested when the list reaches its end.
        adapter.setOnLoadMoreListener(this, recyclerView);
        adapter.openLoadAnimation(1);
        recyclerView.setAdapter(adapter);

        //for empty view
        emptyView = getActivity().getLayoutInflater().inflate(R.layout.empty_view, (ViewGroup)recyclerView.getParent(), false);
        // A tap on the empty view restarts paging from "0".
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lastId = "0";
                loadOrders();
            }
        });
    }

    private void loadOrders() {
        // Without network a toast is shown and the activity is finished, so no request goes out.
        if(!NetworkUtils.isNetworkAvailable(context)){
            ToastUtils.showToastRes(R.string.no_network);
            getActivity().finish();
        } else {
            showLoading();
            // The answer is applied only while lastId still holds the value it asked with; a
            // refresh during a load-more makes the older answer stale.
            final String requestedId = lastId;
            // tk is derived by ApiUrls.orderListUrl from the same cursor, borrow type and order
            // type "4" that are posted.
            OkHttpUtils.post()
                    .url("https://api.bookshare.example/index.php?&c=Order&a=orderList")
                    .params(ApiUrls.commonParams())
                    .addParams("borrow_type", borrowType)
                    .addParams("order_type", "4")
                    .addParams("last_id", lastId)
                    .addParams("tk", ApiUrls.orderListUrl("&last_id="+lastId+"&borrow_type="+borrowType+"&order_type=4"))
                    .build()
                    .execute(new StringCallback() {
                        @Override

                        public void onResponse(String response, int id) {
                            // For example, if a page request sent with "25" is still pending when
                            // onOrderChanged resets lastId to "0", its response finds "25"
                            // different from "0" and returns without touching the list.
                            if (!requestedId.equals(lastId)) {
                                return;
                            }
                            try {
                                dismissLoading();

                                JSONObject jsonObject = JSON.parseObject(response);

                                // A non-zero errorCode only toasts errorMsg; the rows and cursor
                                // stay unchanged.
                                if (jsonObject.getInteger("errorCode") == 0) {
                                    JSONObject data = jsonObject.getJSONObject("data");

                                    // 开始解析订单
                                    hasNext = data.getBoolean("have_next");
                                    // When have_next is false, load-more is turned off and the end
                                    // of the data is signalled to the adapter.
                                    if (hasNext) {
                                        adapter.setEnableLoadMore(true);
                                    } else {
                                        adapter.setEnableLoadMore(false);
                                        adapter.loadMoreEnd(true);
                                    }

                                    adapter.loadMoreComplete();
                                    // The cursor still equals requestedId here, so "0" selects the
                                    // replace branch.
                                    if (lastId.equals("0")) {
                                        swipeLayout.setRefreshing(false);

                                        // When the parsed first page is null or empty, that result
                                        // is set as the new data and emptyView is shown.
                                        if(BookJsonParser.parseOrderRecords(data.getJSONArray("list")) == null || BookJsonParser.parseOrderRecords(data.getJSONArray("list")).size()==0){
                                            adapter.setNewData(BookJsonParser.parseOrderRecords(data.getJSONArray("list")));
                                            adapter.setEmptyView(emptyView);
                                        }else {
                                            adapter.setNewData(BookJsonParser.parseOrderRecords(data.getJSONArray("list")));
                                        }
                                    } else {
                                        // Later pages are appended below the existing rows.
                                        adapter.addData(BookJsonParser.parseOrderRecords(data.getJSONArray("list")));
                                        adapter.loadMoreComplete();
                                    }
                                    // The server's last_id becomes the cursor for the next page.
                                    lastId = data.getString("last_id");

                                } else {
                                    ToastUtils.showToast(jsonObject.getString("errorMsg"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Repeated after the try so the indicator is hidden even if parsing
                            // threw.
                            dismissLoading();
                        }
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            dismissLoading();
                            // Marks the load-more footer as failed; the unchanged cursor makes a
                            // retry request the same page.
                            adapter.loadMoreFail();
                        }
                    });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The first call inflates and loads. Later calls return the cached view after detaching it
        // from its previous parent, since a view can belong to only one parent.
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
        // The spinner is stopped at once, and resetting to "0" makes any older pending response
        // stale.
        swipeLayout.setRefreshing(false);
        lastId = "0";
        loadOrders();
    }

    @Override
    public void onLoadMoreRequested() {

        // When no further page exists, the adapter is told paging has ended rather than a request
        // being made.
        if (hasNext) {
            loadOrders();
        } else {
            adapter.loadMoreEnd();

        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onOrderChanged() {
        lastId = "0";
        loadOrders();
    }
}
