/*
 * Lists the user's frozen-deposit orders, paged by a cursor. loadData posts the current lastId
 * cursor; the response's have_next flag sets the adapter's load-more state, and its last_id
 * becomes the next cursor. A lastId of "0" marks the first page: that response replaces the list
 * or shows the empty view, while later pages are appended. Scrolling to the end calls
 * onLoadMoreRequested, which loads again only while hasNext is set.
 */
package com.share.book.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.StringCallback;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.share.book.R;
import com.share.book.activity.base.BaseActivity;
import com.share.book.adapter.FreezeFeeAdapter;
import com.share.book.api.ApiUrls;
import com.share.book.utils.BookJsonParser;
import com.share.book.utils.NetworkUtils;
import com.share.book.utils.ToastUtils;


import okhttp3.Call;

public class FreezeFeeListActivity extends BaseActivity implements com.chad.library.adapter.base.BaseQuickAdapter.RequestLoadMoreListener {

    private RecyclerView recyclerView;
    private FreezeFeeAdapter adapter;
    /**
     * Paging cursor sent as last_id. "0" requests the first page, and it is set back to "0"
     * whenever the list is reloaded from scratch.
     */
    private String lastId = "0";
    private View emptyView;
    /**
     * Set from have_next on each successful response. It stays false until the first page arrives,
     * so a load-more request before then just ends the list.
     */
    private boolean hasNext = false;
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.getId();
        }
    };

    private void initViews() {
        initTopBar(false);
        setTopTitle("暂扣押金");
        recyclerView = (RecyclerView) findViewById(R.id.common_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new FreezeFeeAdapter();
        adapter.openLoadAnimation(1);
        recyclerView.setAdapter(adapter);
        adapter.setOnLoadMoreListener(this, recyclerView);
        emptyView = getLayoutInflater().inflate(R.layout.empty_view, (ViewGroup) recyclerView.getParent(), false);
        // Tapping the empty view resets the cursor, so the retry replaces the list instead of
        // appending to it.
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lastId = "0";
                loadData();
            }
        });
    }

    private void initListeners() {

    }

    private void loadData() {
        // Without a network the activity shows a toast and closes instead of sending the request.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.showToastRes(R.string.no_network);
            finish();
            return;
        }
        showLoading();

        PostFormBuilder builder = com.zhy.http.okhttp.OkHttpUtils.post().url("https://service.booklend.example/index.php?&c=Order&a=freezeOrderList");
        // The tk value is derived by ApiUrls from a query fragment carrying the same last_id that
        // is sent as a parameter, so both change together on every page.
        builder.params(ApiUrls.commonParams())
                .addParams("last_id", lastId)
                .addParams("tk", ApiUrls.freezeOrderListUrl("&last_id=" + lastId))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            JSONObject result = JSONObject.parseObject(response);
                            if (result.getInteger("errorCode") == 0) {
                                JSONObject data = result.getJSONObject("data");
                                hasNext = data.getBoolean("have_next");
                                if (hasNext) {
                                    adapter.setEnableLoadMore(true);
                                } else {
                                    adapter.setEnableLoadMore(false);
                                    // On the last page load-more is disabled and the end state is
                                    // set; passing true to loadMoreEnd asks the adapter to hide
                                    // its end footer.
                                    adapter.loadMoreEnd(true);
                                }
                                adapter.loadMoreComplete();
                                // First page: a null or empty parse result clears the data and
                                // shows emptyView; otherwise the parsed list replaces whatever was
                                // shown before.
                                if (lastId.equals("0")) {
                                    if (BookJsonParser.parseOrderRecords(data.getJSONArray("list")) == null || BookJsonParser.parseOrderRecords(data.getJSONArray("list")).size() == 0) {
                                        adapter.setNewData(null);
                                        adapter.setEmptyView(emptyView);
                                    } else {
                                        adapter.setNewData(BookJsonParser.parseOrderRecords(data.getJSONArray("list")));
                                    }
                                } else {
                                    // Later pages are appended after the rows already shown.
                                    adapter.addData(BookJsonParser.parseOrderRecords(data.getJSONArray("list")));
                                    adapter.loadMoreComplete();
                                }
                                // The new cursor is taken only on success. After an error code or
                                // a JSON parse failure lastId is unchanged, so the next request
                                // asks for the same page again.
                                lastId = data.getString("last_id");
                            } else {
                                ToastUtils.showToast(result.getString("errorMsg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs after both success and a caught JSON error; onError hides the
                        // loading indicator on its own.
                        dismissLoading();
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        dismissLoading();
                    }
                });
    }

    @Override
    public void onLoadMoreRequested() {
        if (hasNext) {
            loadData();
        } else {
            // With no further page, the adapter is told the list is complete instead of a request
            // being sent.
            adapter.loadMoreEnd();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_freeze_list);
        initViews();
        loadData();
        initListeners();
    }
}
