/*
 * Shows one order: a header with order id, time and a user's profile, a three-column grid of the
 * ordered books, and a footer with the count, deposit, rent and dates. initViews inflates the
 * header and footer views. loadOrderDetail posts the order_id extra and, on success, fills the
 * adapter with the parsed books, attaches the header and footer, and binds their fields from the
 * same data object. In the header, the avatar opens PersonActivity, and the contact button opens
 * ChatActivity or, when signed out, a login prompt.
 */
package com.share.book.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zhy.http.okhttp.callback.StringCallback;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.share.book.R;
import com.share.book.activity.base.BaseActivity;
import com.share.book.adapter.ShelfBookAdapter;
import com.share.book.api.ApiUrls;
import com.share.book.easechat.ChatActivity;
import com.share.book.model.BookInfo;
import com.share.book.utils.BookJsonParser;
import com.share.book.utils.ImageLoader;
import com.share.book.utils.NetworkUtils;
import com.share.book.utils.ToastUtils;
import com.share.book.view.ConfirmDialog;

import okhttp3.Call;

public class OrderDetailActivity extends BaseActivity {

    private RecyclerView bookList;
    private ShelfBookAdapter bookAdapter;
    private BookInfo userInfo;

    private View headView;
    private View footerView;

    private void initViews() {
        initTopBar(false);
        setTopTitle("订单详情");
        bookList = (RecyclerView) findViewById(R.id.common_list);
        bookList.setLayoutManager(new GridLayoutManager(activity, 3));
        // Built without a checked listener and kept in browse mode, so the grid only displays
        // books.
        bookAdapter = new ShelfBookAdapter();
        bookAdapter.setSelectMode(false);
        bookList.setAdapter(bookAdapter);

        // Header and footer are inflated once without a parent and stay detached until a
        // successful loadOrderDetail adds them to the adapter.
        headView = LayoutInflater.from(activity).inflate(R.layout.head_view_order_detail, null);
        footerView = LayoutInflater.from(activity).inflate(R.layout.footer_view_order_detail, null);
    }

    /**
     * Each value comes from getString on the order data, so a missing key appears as the text
     * "null" after its label.
     */
    private void bindFooter(JSONObject json) {
        ((TextView) footerView.findViewById(R.id.footer_count)).setText("共计" + json.getString("total_book") + "本");
        ((TextView) footerView.findViewById(R.id.footer_rent_solid_fee)).setText("押金（=总定价）:" + json.getString("total_price") + "元");
        ((TextView) footerView.findViewById(R.id.footer_rent_fee)).setText("租金：" + json.getString("perday_rent"));
        ((TextView) footerView.findViewById(R.id.footer_rent_start_time)).setText("起租时间：" + json.getString("start_rent_time"));
        ((TextView) footerView.findViewById(R.id.footer_rent_end_time)).setText("还书时间：" + json.getString("end_rent_time"));
        ((TextView) footerView.findViewById(R.id.footer_rent_time)).setText("租期：" + json.getString("rent_day_num") + "天");
        ((TextView) footerView.findViewById(R.id.footer_rent_sum_fee)).setText("租金合计：" + json.getString("total_rent"));
    }

    /**
     * Opens MyOrderActivity with borrow_type 0 and current_tab 0 when the clicked view is
     * action_order.
     */
    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent();

            switch (view.getId()) {
                case R.id.action_order:
                    intent.setClass(activity, MyOrderActivity.class);
                    intent.putExtra("borrow_type", 0);
                    intent.putExtra("current_tab", 0);
                    startActivity(intent);
                    break;
            }

        }
    };

    /**
     * The user arrives as a BookInfo from BookJsonParser.parseUser, and its getters are read as
     * they stand: getAuthorName is the avatar image, getBookName the name, getCoverUrl the gender
     * flag, getLastChapter the location, getBookId the uid and getGenre the chat id.
     */
    private void bindUserHeader(final BookInfo info) {
        // 用户
        ImageLoader.loadImage(activity, info.getAuthorName(), (ImageView) headView.findViewById(R.id.user_avata));
        ((TextView) headView.findViewById(R.id.user_name)).setText(info.getBookName());
        // Only "1" selects the male icon; null or any other value shows the female icon.
        if (info.getCoverUrl() == null) {
            ((ImageView) headView.findViewById(R.id.user_gendar)).setImageResource(R.mipmap.female);
        } else {
            if (info.getCoverUrl().equals("1")) {
                ((ImageView) headView.findViewById(R.id.user_gendar)).setImageResource(R.mipmap.male);
            } else {
                ((ImageView) headView.findViewById(R.id.user_gendar)).setImageResource(R.mipmap.female);
            }
        }
        ((TextView) headView.findViewById(R.id.user_location)).setText(info.getLastChapter());
        // The avatar opens PersonActivity for the uid taken from getBookId().
        headView.findViewById(R.id.user_avata).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(activity, PersonActivity.class);
                intent.putExtra("uid", info.getBookId());
                activity.startActivity(intent);
            }
        });

        headView.findViewById(R.id.to_contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Signed out, it offers a login dialog instead of chat. Signed in, ChatActivity
                // receives getGenre() as userId and getBookName() as userName.
                if (ShareApplication.currentUser == null) {
                    ConfirmDialog confirmDialog = new ConfirmDialog(activity);
                    confirmDialog.setMainText("您还没有登录哦~请先登录...");
                    confirmDialog.setCancelText("随便看看");
                    confirmDialog.setCommitText("立即登录");
                    confirmDialog.setCommitListener(new ConfirmDialog.OnCommitListener() {
                        @Override
                        public void onCommit() {
                            Intent intent = new Intent();
                            intent.setClass(activity, LoginActivity.class);
                            activity.startActivity(intent);
                        }
                    });
                    confirmDialog.show();
                } else {
                    Intent intent = new Intent();
                    intent.setClass(activity, ChatActivity.class);
                    intent.putExtra("userId", info.getGenre());
                    intent.putExtra("userName", info.getBookName());
                    activity.startActivity(intent);
                }
            }
        });
    }

    private void reserved() {
    }

    private void bindOrderHeader(JSONObject json) {
        ((TextView) headView.findViewById(R.id.order_id)).setText(json.getString("order_id"));
        ((TextView) headView.findViewById(R.id.order_time)).setText(json.getString("create_time"));
    }

    private void loadOrderDetail() {

        // Offline, it dismisses loading, toasts and finishes without a request.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            dismissLoading();
            ToastUtils.showToastRes(R.string.no_network);
            finish();
        } else {
            showLoading();
            com.zhy.http.okhttp.OkHttpUtils.post().url("https://api.example/index.php?&c=Order&a=orderDetail")
                    .params(ApiUrls.commonParams())
                    .addParams("order_id", getIntent().getStringExtra("order_id"))
                    .addParams("tk", ApiUrls.orderDetailUrl("&order_id=" + getIntent().getStringExtra("order_id")))
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onResponse(String s, int i) {
                            try {
                                JSONObject json = JSON.parseObject(s);
                                // errorCode 0 is success; otherwise errorMsg is toasted and
                                // nothing is bound.
                                if (json.getInteger("errorCode") == 0) {
                                    JSONObject dataJSON = json.getJSONObject("data");

                                    // "user" and "books" are read from the same data object that
                                    // also feeds the header and footer fields.
                                    userInfo = BookJsonParser.parseUser(dataJSON.getJSONObject("user"));
                                    bookAdapter.setNewData(BookJsonParser.parseBookArray(dataJSON.getJSONArray("books")));
                                    // The header and footer views are bound after being added.
                                    // They are the same objects the adapter shows, so the values
                                    // still appear.
                                    bookAdapter.addHeaderView(headView);
                                    bindOrderHeader(dataJSON);
                                    bindUserHeader(userInfo);

                                    bookAdapter.addFooterView(footerView);
                                    bindFooter(dataJSON);

                                } else {
                                    ToastUtils.showToast(json.getString("errorMsg"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Runs after the try block whether parsing succeeded or threw
                            // JSONException; onError below only hides the indicator.
                            dismissLoading();
                        }

                        @Override
                        public void onError(Call call, Exception e, int i) {
                            dismissLoading();
                        }
                    });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        // initViews must come first: the response handler uses bookAdapter, headView and
        // footerView.
        initViews();
        loadOrderDetail();
        reserved();
    }
}
