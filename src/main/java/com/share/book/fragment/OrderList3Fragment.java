/*
 * Shows one page-by-page list of orders with order type "3" for the borrow type in the fragment
 * arguments, using CancelOrderAdapter for the rows. onCreateView inflates once and runs initData,
 * which wires the views and requests the first page. loadOrders captures the cursor it sends and
 * ignores any response that comes back after lastId has moved. Accepted responses replace the rows
 * for cursor "0" or append them otherwise, and then store the server's last_id. Refresh, an
 * empty-view tap and the adapter's order-change callback reset the cursor, while load-more
 * continues from it while hasNext holds.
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
 * CancelOrderAdapter calls back through OrderChangeListener, and that callback restarts paging.
 */
public class OrderList3Fragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener,CancelOrderAdapter.OrderChangeListener{

    private View rootView;
    private RecyclerView recyclerView;
    private CancelOrderAdapter adapter;
    private SwipeRefreshLayout swipeLayout;

    private String borrowType;
    /**
     * Cursor sent as last_id. "0" requests the first page; each accepted response replaces it with
     * the server's last_id. Any reset to "0" also invalidates requests that are still in flight.
     */
    private String lastId = "0";
    /**
     * Mirrors have_next from the latest accepted response and gates onLoadMoreRequested.
     */
    private boolean hasNext = false;

    private View emptyView;

    /**
     * Depends on rootView being inflated and on a non-null arguments bundle that carries
     * borrow_type.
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
        // Only the listener is passed in, so this adapter receives no borrow type.
        adapter = new CancelOrderAdapter( this);
        // Lets the adapter call onLoadMoreRequested when the end of the list is reached.
        adapter.setOnLoadMoreListener(this, recyclerView);
        adapter.openLoadAnimation(1);
        recyclerView.setAdapter(adapter);

        //for empty view
        emptyView = getActivity().getLayoutInflater().inflate(R.layout.empty_view, (ViewGroup)recyclerView.getParent(), false);
        // A tap on the empty view reloads from the first page.
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lastId = "0";
                loadOrders();
            }
        });
    }

    private void loadOrders() {
        // With no network a toast is shown and the host activity is finished without sending a
        // request.
        if(!NetworkUtils.isNetworkAvailable(context)){
            ToastUtils.showToastRes(R.string.no_network);
            getActivity().finish();
        } else {
            showLoading();
            // The answer is applied only while lastId still holds the value it asked with; a
            // refresh during a load-more makes the older answer stale.
            final String requestedId = lastId;
            // tk is built by ApiUrls.orderListUrl from the cursor, borrow type and order type "3",
            // matching the posted params.
            OkHttpUtils.post()
                    .url("https://api.bookshare.example/index.php?&c=Order&a=orderList")
                    .params(ApiUrls.commonParams())
                    .addParams("borrow_type", borrowType)
                    .addParams("order_type", "3")
                    .addParams("last_id", lastId)
                    .addParams("tk", ApiUrls.orderListUrl("&last_id="+lastId+"&borrow_type="+borrowType+"&order_type=3"))
                    .build()
                    .execute(new StringCallback() {
                        @Override

                        public void onResponse(String response, int id) {
                            // For example, a load-more sent with "40" is followed by a
                            // pull-to-refresh that sets lastId to "0". When the "40" response
                            // arrives, "40" does not equal "0" and it is dropped, while the
                            // refresh response for "0" passes.
                            if (!requestedId.equals(lastId)) {
                                return;
                            }
                            try {
                                dismissLoading();
                                JSONObject jsonObject = JSON.parseObject(response);
                                // Any errorCode other than 0 only toasts errorMsg; the cursor is
                                // not advanced.
                                if (jsonObject.getInteger("errorCode") == 0) {
                                    JSONObject data = jsonObject.getJSONObject("data");
                                    // 开始解析订单

                                    hasNext = data.getBoolean("have_next");
                                    // When have_next is false, load-more is disabled and the
                                    // adapter is told no more data follows.
                                    if (hasNext) {
                                        adapter.setEnableLoadMore(true);
                                    } else {
                                        adapter.setEnableLoadMore(false);
                                        adapter.loadMoreEnd(true);
                                    }
                                    adapter.loadMoreComplete();

                                    // Safe to test here because lastId is only overwritten further
                                    // down, so it still equals requestedId.
                                    if (lastId.equals("0")) {
                                        swipeLayout.setRefreshing(false);
                                        // An empty or null first page clears the rows before the empty view is
                                        // set.
                                        if(BookJsonParser.parseOrderRecords(data.getJSONArray("list")) == null || BookJsonParser.parseOrderRecords(data.getJSONArray("list")).size()==0){
                                            adapter.setNewData(null);
                                            adapter.setEmptyView(emptyView);

                                        }else {
                                            adapter.setNewData(BookJsonParser.parseOrderRecords(data.getJSONArray("list")));
                                        }
                                    }else {
                                        // Later pages are appended below the existing rows, and
                                        // the loading-more footer is cleared.
                                        adapter.addData(BookJsonParser.parseOrderRecords(data.getJSONArray("list")));
                                        adapter.loadMoreComplete();
                                    }
                                    // The next load-more sends this server cursor.
                                    lastId = data.getString("last_id");
                                } else {
                                    ToastUtils.showToast( jsonObject.getString("errorMsg"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Also runs after a caught JSONException, so the loading indicator
                            // never stays up after a response that passes the guard.
                            dismissLoading();
                        }
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            dismissLoading();
                            // Switches the footer to its failed state and leaves the cursor
                            // unchanged, so a retry requests the same page.
                            adapter.loadMoreFail();
                        }
                    });
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The first call inflates and loads. Later calls reuse the cached view after removing it
        // from its old parent, since a view can have only one parent.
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
        // Stops the spinner immediately; the reset to "0" also makes any load-more response still
        // in flight stale.
        swipeLayout.setRefreshing(false);
        lastId = "0";
        loadOrders();
    }

    @Override
    public void onLoadMoreRequested() {

        // With no next page, the adapter is told paging has ended instead of sending a request.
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
