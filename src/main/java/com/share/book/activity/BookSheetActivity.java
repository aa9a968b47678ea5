/*
 * Shows a paged, pull-to-refresh list of book sheets fetched from the server, and opens the sheet
 * creation screen for a logged-in user. Paging is driven by lastId: "0" means a first page that
 * replaces the list, and any other value appends. Each successful response stores the server's
 * last_id for the next call and have_next in hasNext. Pull-to-refresh and the adapter's load-more
 * callback both end in loadSheets(), and onActivityResult reloads from the start when
 * BookSheetCreateActivity reports success.
 */
package com.share.book.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.zhy.http.okhttp.callback.StringCallback;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.share.book.R;
import com.share.book.activity.base.BaseActivity;
import com.share.book.adapter.BookSheetAdapter;
import com.share.book.api.ApiUrls;
import com.share.book.utils.BookJsonParser;
import com.share.book.utils.NetworkUtils;
import com.share.book.utils.ToastUtils;


import okhttp3.Call;

/**
 * 精选书单
 */

public class BookSheetActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, com.chad.library.adapter.base.BaseQuickAdapter.RequestLoadMoreListener {
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private BookSheetAdapter adapter;
    /**
     * Paging cursor sent as last_id. "0" marks a first-page load (start, refresh or empty-view
     * tap); any other value is the last_id returned by the previous page.
     */
    private String lastId = "0";
    /**
     * Built once in initViews and given to the adapter when a first page has no sheets; tapping it
     * reloads from the first page.
     */
    private View emptyView;
    /**
     * Holds have_next from the last successful page. onLoadMoreRequested() only requests another page while it is
     * true.
     */
    private boolean hasNext = false;

    private void initViews() {
        initTopBar(false);
        setTopTitle("精选书单");

        recyclerView = (RecyclerView) findViewById(R.id.common_list);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeColors(Color.rgb(47, 223, 189));

        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new BookSheetAdapter();
        adapter.openLoadAnimation(1);
        recyclerView.setAdapter(adapter);
        // Registering the listener together with the RecyclerView lets the adapter call
        // onLoadMoreRequested() when the list nears its end.
        adapter.setOnLoadMoreListener(this, recyclerView);
        // Inflated against the list's parent with attachToRoot false, so it gets that parent's
        // layout params without being added to it.
        emptyView = getLayoutInflater().inflate(R.layout.empty_view,
                (ViewGroup) recyclerView.getParent(), false);
        emptyView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                lastId = "0";
                loadSheets();
            }
        });
    }

    private void bindCreateButton() {
        findViewById(R.id.top_create).setOnClickListener(createClickListener);
    }

    /**
     * Only the create button is handled. Without a logged-in user it shows the login dialog
     * instead of opening the editor; request code 1003 is matched in onActivityResult.
     */
    private android.view.View.OnClickListener createClickListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(android.view.View v) {
            switch (v.getId()) {
                case R.id.top_create:
                    if (ShareApplication.currentUser == null) {
                        showLoginDialog();
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(activity, BookSheetCreateActivity.class);
                        startActivityForResult(intent, 1003);
                    }
                    break;
            }
        }
    };

    private void loadSheets() {
        // When offline the call stops after a toast, before showLoading, so no loading indicator
        // is left open.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.showToastRes(R.string.no_network);
            return;
        }

        showLoading();

        // Posts the common parameters plus last_id; tk is produced by ApiUrls.bookSheetListUrl
        // from a query fragment that repeats the same last_id.
        com.zhy.http.okhttp.OkHttpUtils.post()
                .url("https://api.bookshare.example/index.php?&c=Book&a=bookSheetList")
                .params(ApiUrls.commonParams())
                .addParams("last_id", lastId)
                .addParams("tk", ApiUrls.bookSheetListUrl("&last_id=" + lastId))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            dismissLoading();
                            JSONObject repsonseJson = JSONObject.parseObject(response);
                            if (repsonseJson.getInteger("errorCode") == 0) {
                                JSONObject data = repsonseJson.getJSONObject("data");
                                // Load-more state is set from have_next before the list changes;
                                // with no next page, load-more is switched off and the end state
                                // is shown.
                                hasNext = data.getBoolean("have_next");
                                if (hasNext) {
                                    adapter.setEnableLoadMore(true);
                                } else {
                                    adapter.setEnableLoadMore(false);
                                    adapter.loadMoreEnd(true);
                                }
                                adapter.loadMoreComplete();
                                // lastId still holds the cursor of the request just answered,
                                // because it is overwritten only after the list update below.
                                if (lastId.equals("0")) {
                                    //  refresh
                                    refreshLayout.setRefreshing(false);
                                    // A null or empty list on a first page shows the empty view;
                                    // otherwise the whole list is replaced. Later pages append
                                    // instead.
                                    if (BookJsonParser.parseBookSheets(data.getJSONArray("list")) == null || BookJsonParser.parseBookSheets(data.getJSONArray("list"))
                                            .size() == 0) {
                                        adapter.setEmptyView(emptyView);
                                    } else {
                                        adapter.setNewData(BookJsonParser.parseBookSheets(data.getJSONArray("list")));
                                    }
                                } else {
                                    adapter.addData(BookJsonParser.parseBookSheets(data.getJSONArray("list")));
                                    adapter.loadMoreComplete();
                                }
                                // Stored only on errorCode 0; after a server error or unparsable
                                // JSON the cursor is unchanged, so the same page is requested
                                // again.
                                lastId = data.getString("last_id");
                            } else {
                                ToastUtils.showToast(repsonseJson.getString("errorMsg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        dismissLoading();
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        dismissLoading();
                    }
                });
    }

    @Override
    public void onRefresh() {
        // The pull spinner is hidden at once; loadSheets shows its own loading indicator.
        refreshLayout.setRefreshing(false);
        lastId = "0";
        loadSheets();
    }

    @Override
    public void onLoadMoreRequested() {
        // With no next page, no request is sent and adapter.loadMoreEnd() runs instead.
        if (hasNext) {
            loadSheets();
        } else {
            adapter.loadMoreEnd();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The create screen returns result code 0 with a success extra, so only the extra is
        // checked, not resultCode.
        if (requestCode == 1003 && data != null) {
            if (data.getBooleanExtra("success", false)) {
                onRefresh();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_sheet);
        // initViews must run before loadSheets, because the response callback uses adapter,
        // refreshLayout and emptyView.
        initViews();
        loadSheets();
        bindCreateButton();
    }
}
