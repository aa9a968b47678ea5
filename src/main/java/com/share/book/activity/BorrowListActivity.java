/*
 * Loads the order summary for the item ids passed in the launching Intent. It fills the list, the
 * price labels and a cover list, and keeps the server's balance and total as strings. Each
 * onResume repeats the load, so coming back from the recharge screen reads a fresh balance. The
 * pay button compares the two strings as floats. When the total fits, it forwards the ids, names
 * and covers to BorrowResultActivity; otherwise it offers the recharge dialog, which passes the
 * shortfall on.
 */
package com.share.book.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;
import com.alibaba.fastjson.JSONException;
import com.share.book.R;
import com.share.book.adapter.FriendBooksAdapter;
import com.share.book.activity.base.BaseActivity;
import com.share.book.api.ApiUrls;
import com.share.book.model.BookContent;
import com.share.book.utils.BookJsonParser;
import com.share.book.utils.NetworkUtils;
import com.share.book.utils.ToastUtils;
import com.share.book.view.ConfirmDialog;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

/**
 * Order confirmation screen. It loads the chosen items, shows the deposit total, and opens the
 * result screen only when the balance covers that total.
 */
public class BorrowListActivity extends BaseActivity {
    private RecyclerView bookList;
    private FriendBooksAdapter adapter;
    private View emptyView;
    private View.OnClickListener payClickListener;
    private TextView payView, priceView;
    /**
     * Both hold raw server text and are set only by a successful load. Each pay tap and the
     * recharge dialog parse them with Float.parseFloat.
     */
    private String balance, totalPrice;
    /**
     * Holds one entry per loaded book, in list order. BorrowResultActivity reads it by index to
     * pair covers with orders and to pick the first cover for sharing.
     */
    private ArrayList<String> bookPics;

    {
        bookPics = new ArrayList<String>();
        payClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.action_pay:
                        // Both strings must already be set by loadOrderInfo, and the comparison is
                        // made on the parsed floats, not on the text.
                        float payFee = Float.parseFloat(totalPrice);
                        float balanceFee = Float.parseFloat(balance);
                        // A total equal to the balance (for example 30.00 against 30.00) is paid;
                        // only a larger total opens the recharge dialog.
                        if (payFee <= balanceFee) {
                            Intent intent = new Intent();
                            intent.setClass(activity, BorrowResultActivity.class);
                            // The ids and names pass through unchanged from this screen's own
                            // Intent, so the result screen submits the same items that were
                            // confirmed here.
                            intent.putExtra("booksId", getIntent().getStringExtra("booksId"));
                            intent.putExtra("booksName", getIntent().getStringExtra("booksName"));
                            intent.putStringArrayListExtra("bookPics", bookPics);
                            startActivity(intent);
                        } else {
                            showRechargeDialog();
                        }
                        break;
                }
            }
        };
    }

    /**
     * Builds one cover string per book. With two or more chapters it joins the first two covers
     * with "####", so a.jpg and b.jpg give "a.jpg####b.jpg"; with one chapter it keeps only that
     * cover. Every book needs at least one chapter, because index 0 is read in both branches.
     * Entries are appended to bookPics rather than replacing it.
     */
    private void addBookPics(List<BookContent> books) {
        for (int i = 0; i < books.size(); i++) {
            if (books.get(i).getChapters().size() > 1) {
                bookPics.add(books.get(i).getChapters().get(0).getCover() + "####" + books.get(i).getChapters().get(1).getCover());
            } else {
                bookPics.add(books.get(i).getChapters().get(0).getCover());
            }
        }
    }

    private void initViews() {
        initTopBar(false);
        setTopTitle("订单确认");

        payView = (TextView) findViewById(R.id.action_pay);
        priceView = (TextView) findViewById(R.id.action_price);

        bookList = (RecyclerView) findViewById(R.id.common_list);
        bookList.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new FriendBooksAdapter();
        adapter.openLoadAnimation(1);
        bookList.setAdapter(adapter);
        // Inflated here but attached only when a load returns no items; tapping it runs
        // loadOrderInfo again.
        emptyView = getLayoutInflater().inflate(R.layout.empty_view, (ViewGroup) bookList.getParent(), false);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadOrderInfo();
            }
        });
    }

    private void bindListeners() {
        payView.setOnClickListener(payClickListener);
    }

    private void loadOrderInfo() {
        // Without network nothing is requested and no message is shown, so the previous content
        // stays on screen.
        if (NetworkUtils.isNetworkAvailable(activity)) {

            OkHttpUtils.post().url("https://api.bookshare.example/index.php?&c=Cart&a=orderConfirm")
                    .params(ApiUrls.commonParams())
                    .addParams("items", getIntent().getStringExtra("booksId"))
                    .addParams("tk", ApiUrls.orderConfirmUrl("&items=" + getIntent().getStringExtra("booksId")))
                    .build().execute(new StringCallback() {
                @Override
                public void onResponse(String response, int id) {
                    try {
                        com.alibaba.fastjson.JSONObject result = com.alibaba.fastjson.JSON.parseObject(response);
                        // An errorCode of 0 marks success. Any other code shows the server's
                        // errorMsg and leaves the labels and stored totals untouched.
                        if (result.getInteger("errorCode") == 0) {
                            com.alibaba.fastjson.JSONObject data = result.getJSONObject("data");
                            // A non-empty parsed list replaces the adapter data, while a null or
                            // empty one switches the list to the retry empty view.
                            if (BookJsonParser.parseUserBookBundles(data.getJSONArray("list")) != null && BookJsonParser.parseUserBookBundles(data.getJSONArray("list")).size() != 0) {
                                adapter.setNewData(BookJsonParser.parseUserBookBundles(data.getJSONArray("list")));
                            } else {
                                adapter.setEmptyView(emptyView);
                            }
                            addBookPics(BookJsonParser.parseUserBookBundles(data.getJSONArray("list")));
                            balance = data.getString("balance");
                            totalPrice = data.getString("total_price");
                            // Both labels show the same total_price string, so the deposit shown
                            // equals the listed total.
                            priceView.setText("总定价：" + totalPrice + " 元");
                            payView.setText("支付押金：" + totalPrice + " 元");
                            // The bottom bar is made visible only inside the success branch.
                            findViewById(R.id.layout_bottom).setVisibility(View.VISIBLE);
                        } else {
                            ToastUtils.showToast(result.getString("errorMsg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Loading is dismissed after success, server error and parse failure alike,
                    // and onError dismisses it too.
                    dismissLoading();
                }

                @Override
                public void onError(Call call, Exception e, int id) {
                    dismissLoading();
                }
            });
        }
    }

    public void showRechargeDialog() {
        // On commit it opens RechargeActivity with a need_pay flag and the shortfall passed as a
        // float.
        ConfirmDialog dialog = new ConfirmDialog(BorrowListActivity.this);
        dialog.setMainText("余额不足，请充值...");
        dialog.setCancelText("取消");
        dialog.setCommitText("确定");
        dialog.setCommitListener(new ConfirmDialog.OnCommitListener() {
            @Override
            public void onCommit() {
                Intent intent = new Intent();
                intent.setClass(activity, RechargeActivity.class);
                intent.putExtra("need_pay", true);
                // 差额保留两位小数
                intent.putExtra("need_pay_fee", Math.round((Float.parseFloat(totalPrice) - Float.parseFloat(balance)) * 100.0F) / 100.0F);
                startActivity(intent);
            }
        });
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_borrow_list);
        // initViews must run before bindListeners, because it assigns payView, which bindListeners
        // attaches the listener to.
        initViews();
        bindListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate refreshes the balance and total each time the
        // screen returns to the front.
        loadOrderInfo();
    }
}
