/*
 * Shows one page-by-page list of orders with order type "1" for the borrow type passed in the
 * fragment arguments. onCreateView inflates the layout once and runs initData, which reads
 * borrow_type, wires the RecyclerView, GetBookAdapter and swipe layout, then asks for the first
 * page. loadOrders posts the cursor in lastId. Its callback replaces the rows when lastId is "0"
 * and appends them otherwise, then stores the server's last_id as the next cursor.
 * Pull-to-refresh, a tap on the empty view and the adapter's order-change callback reset lastId to
 * "0" and reload, while load-more reuses the current cursor as long as hasNext is true.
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
import com.share.book.adapter.GetBookAdapter;
import com.share.book.api.ApiUrls;
import com.share.book.model.DownloadTask;
import com.share.book.utils.BookJsonParser;
import com.share.book.utils.NetworkUtils;
import com.share.book.utils.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

/**
 * The adapter drives load-more and order-change callbacks into this fragment, and the swipe layout
 * drives refresh, so all three listener roles end in loadOrders.
 */
public class OrderList1Fragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener,GetBookAdapter.OrderChangeListener{
    private View rootView;
    private RecyclerView recyclerView;
    private GetBookAdapter adapter;
    private SwipeRefreshLayout swipeLayout;
    private String borrowType;
    /**
     * Paging cursor sent as last_id. "0" marks a first-page request, and the callback uses the
     * same test to choose between replacing and appending rows. Each successful response
     * overwrites it with the server's last_id.
     */
    private String lastId = "0";
    /**
     * Mirrors have_next from the latest successful response and decides whether
     * onLoadMoreRequested fetches or ends paging.
     */
    private boolean hasNext = false;

    private View emptyView;
    /**
     * Every successful response appends its parsed records here, the first page included, and this
     * class never clears it.
     */
    List<DownloadTask> orders = new ArrayList<>();

    /**
     * Must run after rootView is inflated, because initViews looks its children up there. The
     * arguments bundle has to be present, since getArguments() is dereferenced directly.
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
        // Passing this lets the adapter call onOrderChanged, which reloads from the first page.
        adapter = new GetBookAdapter(this, borrowType);
        // Binding to recyclerView lets the adapter call onLoadMoreRequested when the list is
        // scrolled to its end.
        adapter.setOnLoadMoreListener(this, recyclerView);
        adapter.openLoadAnimation(1);
        recyclerView.setAdapter(adapter);

        //for empty view
        emptyView = getActivity().getLayoutInflater().inflate(R.layout.empty_view, (ViewGroup)recyclerView.getParent(), false);
        // A tap on the empty view restarts paging from the first page.
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lastId = "0";
                loadOrders();
            }
        });
    }

    private void loadOrders() {
        // With no network a toast is shown and the host activity is closed, so no request is sent.
        if(!NetworkUtils.isNetworkAvailable(context)){
            ToastUtils.showToastRes(R.string.no_network);
            getActivity().finish();
        } else {
            showLoading();
            // The tk value is built by ApiUrls.orderListUrl from the same three values in query
            // form. For example, lastId "0" and borrowType "2" give
            // "&last_id=0&borrow_type=2&order_type=1". The string must change whenever the posted
            // params do.
            OkHttpUtils.post()
                    .url("https://api.bookshare.example/index.php?&c=Order&a=orderList")
                    .params(ApiUrls.commonParams())
                    .addParams("borrow_type", borrowType)
                    .addParams("order_type", "1")
                    .addParams("last_id", lastId)
                    .addParams("tk", ApiUrls.orderListUrl("&last_id="+lastId+"&borrow_type="+borrowType+"&order_type=1"))
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onResponse(String response, int id) {

                            try {
                                dismissLoading();
                                JSONObject jsonObject = JSON.parseObject(response);
                                // Only errorCode 0 updates the list; any other code just toasts
                                // errorMsg and leaves lastId and the rows as they were.
                                if (jsonObject.getInteger("errorCode") == 0) {
                                    JSONObject data = jsonObject.getJSONObject("data");

                                    // 开始解析我的借书
                                    hasNext = data.getBoolean("have_next");
                                    // When have_next is false, load-more is switched off and the
                                    // adapter is told the data has ended, so scrolling to the
                                    // bottom stops triggering requests.
                                    if (hasNext) {
                                        adapter.setEnableLoadMore(true);
                                    } else {
                                        adapter.setEnableLoadMore(false);
                                        adapter.loadMoreEnd(true);
                                    }
                                    // Clears the adapter's loading-more state in both branches
                                    // before the rows change.
                                    adapter.loadMoreComplete();
                                    // lastId is still "0" here because it is only overwritten
                                    // below, so this picks the first-page branch for refreshes and
                                    // the initial load.
                                    if (lastId.equals("0")) {
                                        swipeLayout.setRefreshing(false);
                                        // A null or empty first page clears the rows and shows
                                        // emptyView, whose tap listener reloads.
                                        if(BookJsonParser.parseOrderRecords(data.getJSONArray("list")) == null || BookJsonParser.parseOrderRecords(data.getJSONArray("list")).size()==0){
                                            adapter.setNewData(null);
                                            adapter.setEmptyView(emptyView);

                                        }else {
                                            adapter.setNewData(BookJsonParser.parseOrderRecords(data.getJSONArray("list")));
                                        }
                                    } else {
                                        adapter.addData(BookJsonParser.parseOrderRecords(data.getJSONArray("list")));
                                        adapter.loadMoreComplete();
                                    }
                                    orders.addAll(BookJsonParser.parseOrderRecords(data.getJSONArray("list")));
                                    // The server's last_id becomes the cursor that the next
                                    // load-more sends.
                                    lastId = data.getString("last_id");
                                } else {
                                    ToastUtils.showToast( jsonObject.getString("errorMsg"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Runs outside the try as well, so the loading indicator is hidden
                            // even when parsing threw a JSONException.
                            dismissLoading();
                        }
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            // lastId is left unchanged on failure, so the next load asks for the
                            // same page again.
                            dismissLoading();
                        }
                    });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached across view recreation. Later calls detach it from its old
        // parent before returning it, because a view can have only one parent and re-adding it
        // would throw IllegalStateException.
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
        // Stops the spinner at once; the first-page branch of the callback also clears it.
        swipeLayout.setRefreshing(false);
        lastId = "0";
        loadOrders();
    }

    @Override
    public void onLoadMoreRequested() {

        // With no further page the adapter is told that paging has ended, and no request is made.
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
