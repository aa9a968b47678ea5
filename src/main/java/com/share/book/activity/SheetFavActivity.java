/*
 * Lists one user's book sheets page by page from a POST endpoint, with last_id used as a paging
 * cursor. When the uid extra matches the signed-in user, the screen shows the owner's title, a
 * create button and an empty view that opens sheet creation. Otherwise the empty view reloads from
 * the first page. A lastId of "0" means the first page, whose results replace the list; later
 * pages are appended to it.
 */
package com.share.book.activity;

import android.content.Intent;
import android.os.Bundle;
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

public class SheetFavActivity extends BaseActivity implements com.chad.library.adapter.base.BaseQuickAdapter.RequestLoadMoreListener {
    private RecyclerView recyclerView;
    private BookSheetAdapter adapter;
    /**
     * The cursor sent as last_id. After each successful page it is replaced by the server's
     * last_id.
     */
    private String lastId = "0";
    private View emptyView;
    /**
     * Holds have_next from the last response, and onLoadMoreRequested loads another page only
     * while it is true.
     */
    private boolean hasNext = false;

    private void initViews() {
        initTopBar(false);
        recyclerView = (RecyclerView) findViewById(R.id.common_list);
        // A null uid extra makes equals return false, which leads to the visitor view.
        if (ShareApplication.currentUser != null
                && ShareApplication.currentUser.getBookId().equals(getIntent().getStringExtra("uid"))) {
            setTopTitle("我的书单");
            findViewById(R.id.top_create).setVisibility(View.VISIBLE);
            // Inflated against the list's parent without being attached, so it gets layout params
            // from that parent while the adapter decides where to show it.
            emptyView = getLayoutInflater().inflate(R.layout.empty_view_sheet, (ViewGroup) recyclerView.getParent(), false);
            emptyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCreateSheet();
                }
            });
        } else {
            setTopTitle("ta的书单");
            emptyView = getLayoutInflater().inflate(R.layout.empty_view, (ViewGroup) recyclerView.getParent(), false);
            emptyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lastId = "0";
                    loadSheets();
                }
            });
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new BookSheetAdapter();
        adapter.openLoadAnimation(1);
        recyclerView.setAdapter(adapter);
        // Connects this activity's onLoadMoreRequested to scrolling to the end of recyclerView.
        adapter.setOnLoadMoreListener(this, recyclerView);
        findViewById(R.id.top_create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCreateSheet();
            }
        });
    }

    // 1003: 创建书单的请求码
    private void openCreateSheet() {
        Intent intent = new Intent();
        intent.setClass(activity, BookSheetCreateActivity.class);
        // onActivityResult watches for this 1003 and reloads from the first page when the result
        // carries success=true.
        startActivityForResult(intent, 1003);
    }

    private void loadSheets() {
        // Without a network, only a toast is shown: no request is sent and no loading indicator
        // appears.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.showToastRes(R.string.no_network);
        } else {
            showLoading();
            // The tk parameter is built from the same last_id and uid values that are sent as form
            // parameters, so the two must change together.
            com.zhy.http.okhttp.OkHttpUtils.post()
                    .url("https://api.booksheet.example/index.php?&c=Book&a=userBookSheetList")
                    .params(ApiUrls.commonParams())
                    .addParams("uid", getIntent().getStringExtra("uid"))
                    .addParams("last_id", lastId)
                    .addParams("tk", ApiUrls.userBookSheetListUrl("&last_id=" + lastId + "&uid=" + getIntent().getStringExtra("uid")))
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onResponse(String response, int id) {
                            try {
                                dismissLoading();
                                JSONObject json = JSONObject.parseObject(response);
                                // Any errorCode other than 0 shows errorMsg and leaves lastId,
                                // hasNext and the list unchanged.
                                if (json.getInteger("errorCode") == 0) {
                                    JSONObject data = json.getJSONObject("data");
                                    // have_next sets the adapter's load-more state, and onLoadMoreRequested checks
                                    // it before requesting another page.
                                    hasNext = data.getBoolean("have_next");
                                    if (hasNext) {
                                        adapter.setEnableLoadMore(true);
                                    } else {
                                        adapter.setEnableLoadMore(false);
                                        // loadMoreEnd(true) hides the load-more footer after the
                                        // last page.
                                        adapter.loadMoreEnd(true);
                                    }
                                    adapter.loadMoreComplete();
                                    // On the first page, a null or empty list shows emptyView;
                                    // otherwise the list replaces all data, so a reset after
                                    // creating a sheet drops the pages loaded before.
                                    if (lastId.equals("0")) {
                                        if (BookJsonParser.parseBookSheets(data.getJSONArray("list")) == null || BookJsonParser.parseBookSheets(data.getJSONArray("list")).size() == 0) {
                                            adapter.setEmptyView(emptyView);
                                        } else {
                                            adapter.setNewData(BookJsonParser.parseBookSheets(data.getJSONArray("list")));
                                        }
                                    } else {
                                        // Later pages are appended in the order the server returns
                                        // them.
                                        adapter.addData(BookJsonParser.parseBookSheets(data.getJSONArray("list")));
                                        adapter.loadMoreComplete();
                                    }
                                    // This must run after the page has been placed, because the
                                    // lastId "0" check above chooses between replacing and
                                    // appending. For example, the first call sends 0 and the
                                    // server returns last_id 20, so the next load-more sends 20
                                    // and appends.
                                    lastId = data.getString("last_id");
                                } else {
                                    ToastUtils.showToast(json.getString("errorMsg"));
                                }
                            } catch (JSONException e) {
                                // Only JSON errors are caught, and the loading indicator is still
                                // dismissed below.
                                e.printStackTrace();
                            }
                            dismissLoading();
                        }

                        @Override
                        public void onError(Call call, Exception e, int id) {
                            // A network failure only dismisses the loading indicator. lastId is
                            // unchanged, so the same page can be requested again.
                            dismissLoading();
                        }
                    });
        }
    }

    @Override
    public void onLoadMoreRequested() {
        if (hasNext) {
            loadSheets();
        } else {
            // Called without the argument, so the footer shows its end state instead of being
            // hidden as it is in the response handler.
            adapter.loadMoreEnd();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1003:
                // A null intent or a missing success flag leaves the list as it is.
                if (data != null && data.getBooleanExtra("success", false)) {
                    lastId = "0";
                    loadSheets();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sheet_fav);
        // The views must exist before loadSheets runs, because its callback uses adapter and
        // emptyView.
        initViews();
        loadSheets();
    }
}
