/*
 * Shows the user's balance and trade records from a paged server endpoint. loadTradeFlow sends the
 * lastId cursor; on the first page ("0") it replaces the list, attaches the balance header and
 * reads the wallet, while later pages are appended. Each successful response sets the next cursor
 * and whether more may load. onResume and taps on the empty view reset the cursor to reload from
 * the start, and the header buttons open recharge or, when the balance is non-zero, withdrawal.
 */
package com.share.book.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zhy.http.okhttp.callback.StringCallback;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.share.book.R;
import com.share.book.activity.base.BaseActivity;
import com.share.book.adapter.DepositFeeAdapter;
import com.share.book.api.ApiUrls;
import com.share.book.utils.BookJsonParser;
import com.share.book.utils.NetworkUtils;
import com.share.book.utils.ToastUtils;

import okhttp3.Call;

/**
 * Paged list of trade records under a header showing the wallet balance. onLoadMoreRequested loads the next page
 * while hasNext holds, otherwise it ends loading.
 */
public class MyDepositActivity extends BaseActivity implements com.chad.library.adapter.base.BaseQuickAdapter.RequestLoadMoreListener {

    private RecyclerView recyclerView;
    private DepositFeeAdapter adapter;
    private View.OnClickListener clickListener;
    private View headView;
    private View emptyView;
    /**
     * Paging cursor; "0" requests the first page and is replaced by each successful response's
     * last_id.
     */
    private String lastId = "0";
    /**
     * Copied from have_next of the latest successful response; onLoadMoreRequested checks it.
     */
    private boolean hasNext = false;
    /**
     * Read from the wallet on first-page loads; the withdraw button checks and forwards it.
     */
    private float balance = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deposit_list);
        initViews();
        bindClickListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset on every resume, so coming back from recharge or withdraw reloads the first page
        // and the balance.
        lastId = "0";
        loadTradeFlow();
    }

    private void initViews() {
        initTopBar(false);
        setTopTitle("我的余额");
        recyclerView = (RecyclerView) findViewById(R.id.common_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new DepositFeeAdapter();
        recyclerView.setAdapter(adapter);
        adapter.setOnLoadMoreListener(this, recyclerView);
        // Inflated once and attached on each first-page response; bindClickListeners hooks its
        // recharge and withdraw buttons.
        headView = LayoutInflater.from(activity).inflate(R.layout.head_view_deposit, null);
        emptyView = getLayoutInflater().inflate(R.layout.empty_view_top, (ViewGroup) recyclerView.getParent(), false);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lastId = "0";
                loadTradeFlow();
            }
        });
    }

    private void updateWallet(JSONObject jsonObject) {
        // The float drives the withdraw check, while the label shows the raw string as received,
        // followed by the yuan unit.
        balance = jsonObject.getFloat("available");
        ((TextView) headView.findViewById(R.id.my_deposit)).setText(jsonObject.getString("available") + " 元");
    }

    private void bindClickListeners() {
        clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                switch (v.getId()) {
                    case R.id.recharge:
                        intent.setClass(activity, RechargeActivity.class);
                        startActivity(intent);
                        break;

                    case R.id.withdraw:
                        // Exactly zero blocks withdrawal with a toast; any other value is passed
                        // on as my_balance.
                        if (balance == 0) {
                            ToastUtils.showToast("您的账户还没有余额哦");
                            return;
                        }
                        intent.putExtra("my_balance", balance);
                        intent.setClass(activity, WithDrawActivity.class);
                        startActivity(intent);
                        break;
                    default:
                        break;
                }
            }
        };
        headView.findViewById(R.id.recharge).setOnClickListener(clickListener);
        headView.findViewById(R.id.withdraw).setOnClickListener(clickListener);
    }


    private void loadTradeFlow() {

        // Without a network the activity shows a message and closes instead of loading.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            dismissLoading();
            ToastUtils.showToastRes(R.string.no_network);
            finish();
        } else {
            showLoading();
            // The tk value is derived from the same last_id string that is sent as a parameter, so
            // both carry the current cursor.
            com.zhy.http.okhttp.OkHttpUtils.post().url("https://apist.bookshare.example/index.php?&c=Trade&a=tradeFlowList")
                    .params(ApiUrls.commonParams())
                    .addParams("last_id", lastId)
                    .addParams("tk", ApiUrls.tradeFlowListUrl("&last_id=" + lastId))
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            // A failed request only hides the loading indicator; cursor and list
                            // stay as they were.
                            dismissLoading();
                        }

                        @Override
                        public void onResponse(String response, int id) {

                            try {
                                JSONObject resultJson = JSON.parseObject(response);
                                if (resultJson.getInteger("errorCode") == 0) {
                                    JSONObject jsonObject = resultJson.getJSONObject("data");
                                    hasNext = jsonObject.getBoolean("have_next");

                                    // With no further pages, load-more is disabled and the adapter
                                    // is put in its end state with the footer hidden.
                                    if (hasNext) {
                                        adapter.setEnableLoadMore(true);
                                    } else {
                                        adapter.setEnableLoadMore(false);
                                        adapter.loadMoreEnd(true);
                                    }

                                    adapter.loadMoreComplete();

                                    // First page: a null or empty list clears the data and shows
                                    // the empty view, and setHeaderAndEmpty keeps the balance
                                    // header visible above it.
                                    if (lastId.equals("0")) {
                                        if (BookJsonParser.parseTradeRecords(jsonObject.getJSONArray("list")) == null ||
                                                BookJsonParser.parseTradeRecords(jsonObject.getJSONArray("list")).size() == 0) {
                                            adapter.setNewData(null);
                                            adapter.setEmptyView(emptyView);
                                        } else {
                                            adapter.setNewData(BookJsonParser.parseTradeRecords(jsonObject.getJSONArray("list")));
                                        }

                                        adapter.setHeaderAndEmpty(true);
                                        adapter.setHeaderView(headView);
                                        updateWallet(jsonObject.getJSONObject("wallet"));
                                    } else {
                                        adapter.addData(BookJsonParser.parseTradeRecords(jsonObject.getJSONArray("list")));
                                    }
                                    // Advanced only on success, so a failed page is requested
                                    // again with the same last_id.
                                    lastId = jsonObject.getString("last_id");
                                } else {
                                    ToastUtils.showToast(resultJson.getString("errorMsg"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Reached after success, a non-zero errorCode or a parse failure
                            // alike.
                            dismissLoading();
                        }
                    });
        }
    }

    @Override
    public void onLoadMoreRequested() {
        if (hasNext) {
            loadTradeFlow();
        } else {
            adapter.loadMoreEnd();
        }
    }
}
