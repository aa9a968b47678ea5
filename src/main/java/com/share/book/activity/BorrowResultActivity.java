/*
 * Submits the order for the item ids handed over by BorrowListActivity as soon as the screen is
 * created, then lists the orders that come back. On success it lowers the stored cart count by the
 * number of ids and sends one chat message per order on its own background thread. A second later
 * it opens the share flow with the first cover. Covers and the book name come from the launching
 * Intent, and covers are read by position, so the i-th cover pairs with the i-th returned order.
 * Back presses are ignored; the two buttons leave the screen and close the earlier screens of the
 * flow by class.
 */
package com.share.book.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;
import com.alibaba.fastjson.JSONException;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.share.book.R;
import com.share.book.adapter.BorrowResultAdapter;
import com.share.book.activity.base.BaseActivity;
import com.share.book.api.ApiUrls;
import com.share.book.model.Bookmark;
import com.share.book.model.BookmarkRef;
import com.share.book.utils.AppActivityManager;
import com.share.book.utils.BookJsonParser;
import com.share.book.utils.NetworkUtils;
import com.share.book.utils.SharedPrefs;
import com.share.book.utils.ShareHelper;
import com.share.book.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

public class BorrowResultActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private BorrowResultAdapter adapter;
    /**
     * Replaced by the parsed server list on each successful submit; sendChatMessages walks it in
     * step with bookPics.
     */
    private List<BookmarkRef> orderList;
    private View emptyView;
    private View.OnClickListener clickListener;
    /**
     * Entries may hold two cover URLs joined by "####", as built by the confirmation screen.
     */
    private ArrayList<String> bookPics;
    private String booksName;

    {
        orderList = new ArrayList<BookmarkRef>();

        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                switch (v.getId()) {
                    case R.id.action_homepage:
                        try {
                            // This screen finishes first, then each earlier screen class is
                            // closed. If a class name fails to resolve, the lookups after it in
                            // the block are skipped and the error is only printed.
                            finish();
                            AppActivityManager.getInstance().finishActivitiesByClass(Class.forName("com.share.book.activity.BorrowListActivity"));
                            AppActivityManager.getInstance().finishActivitiesByClass(Class.forName("com.share.book.activity.ShoppingMallActivity"));
                            AppActivityManager.getInstance().finishActivitiesByClass(Class.forName("com.share.book.activity.BookDetail"));
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                        break;

                    case R.id.action_order:
                        // Unlike the homepage case, this starts MyOrderActivity before closing the
                        // same three screens.
                        intent.setClass(activity, MyOrderActivity.class);
                        intent.putExtra("borrow_type", 0);
                        intent.putExtra("current_tab", 0);
                        startActivity(intent);

                        try {
                            finish();
                            AppActivityManager.getInstance().finishActivitiesByClass(Class.forName("com.share.book.activity.BorrowListActivity"));
                            AppActivityManager.getInstance().finishActivitiesByClass(Class.forName("com.share.book.activity.ShoppingMallActivity"));
                            AppActivityManager.getInstance().finishActivitiesByClass(Class.forName("com.share.book.activity.BookDetail"));
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        };
    }

    private void initViews() {
        initTopBar(false);
        setTopTitle("借阅成功");

        recyclerView = (RecyclerView) findViewById(R.id.common_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new BorrowResultAdapter();
        adapter.openLoadAnimation(1);
        recyclerView.setAdapter(adapter);
        // Attached only when the submit returns no orders; tapping it submits the order again.
        emptyView = getLayoutInflater().inflate(R.layout.empty_view, (ViewGroup) recyclerView.getParent(), false);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitOrder();
            }
        });
    }

    private void sendChatMessage(final String userId, final Bookmark bookmark, final String bookCover) {
        // Sending runs on a new thread so the chat call stays off the main thread, and a failure
        // is only printed, not retried. The orderId attribute comes from bookmark.getName(), and
        // the cover string is sent as given.
        new Thread(new Runnable() {
            public void run() {
                try {
                    EMMessage message = EMMessage.createTxtSendMessage("你好~ 我已支付押金，成功下单借阅", userId);
                    message.setAttribute("orderId", bookmark.getName());
                    message.setAttribute("bookCover", bookCover);
                    message.setAttribute("bookMsg", "你好~ 我已支付押金，成功下单借阅：");
                    EMClient.getInstance().chatManager().sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void bindListeners() {
        findViewById(R.id.action_order).setOnClickListener(clickListener);
        findViewById(R.id.action_homepage).setOnClickListener(clickListener);
    }

    private void submitOrder() {
        // Without network the screen closes right away with a toast, and no order request is made.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            dismissLoading();
            ToastUtils.showToastRes(R.string.no_network);
            finish();
        } else {
            showLoading();
            OkHttpUtils.post().url("https://api.bookshare.example/index.php?&c=Order&a=payAddOrder")
                    .params(ApiUrls.commonParams())
                    .addParams("items", getIntent().getStringExtra("booksId"))
                    .addParams("tk", ApiUrls.payAddOrderUrl("&items=" + getIntent().getStringExtra("booksId")))
                    .build().execute(new StringCallback() {
                @Override
                public void onResponse(String response, int id) {
                    try {
                        com.alibaba.fastjson.JSONObject result = com.alibaba.fastjson.JSON.parseObject(response);
                        // An errorCode of 0 marks success. Only then are the cart count, chat
                        // messages and share triggered.
                        if (result.getInteger("errorCode") == 0) {
                            com.alibaba.fastjson.JSONObject data = result.getJSONObject("data");
                            orderList = BookJsonParser.parseOrders(data.getJSONArray("list"));
                            if (orderList != null && orderList.size() != 0) {
                                adapter.setNewData(orderList);
                            } else {
                                adapter.setEmptyView(emptyView);
                            }

                            //更新购物车数量
                            int count = getIntent().getStringExtra("booksId").split(",").length;
                            // Ids are counted by splitting on commas, so "12,15,20" counts 3 and a
                            // stored count of 5 becomes 2.
                            SharedPrefs.putInt("shoppingmall_num", SharedPrefs.getInt("shoppingmall_num", 0) - count);

                            // Messages are queued before sharing is scheduled, and both happen
                            // once per successful response.
                            sendChatMessages();
                            shareDelayed();
                        } else {
                            ToastUtils.showToast(result.getString("errorMsg"));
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
    }

    private void shareDelayed() {
        // Posts to a Handler bound to the calling thread's Looper and runs after 1000 ms. Only
        // bookPics entry 0 is shared, and it may be a "####"-joined pair of covers.
        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        ShareHelper.shareBookCollection(activity, "1", booksName, bookPics.get(0));
                    }
                },
                1000);
    }

    /**
     * Left empty so the system back button does nothing. The screen is left through its two
     * buttons or through the no-network exit.
     */
    @Override
    public void onBackPressed() {
    }

    private void sendChatMessages() {
        // Each order is sent to the id returned by getInfo().getGenre(), with the cover at the
        // same index, so bookPics needs at least as many entries as orderList.
        for (int i = 0; i < orderList.size(); i++) {
            BookmarkRef bookmark = orderList.get(i);
            sendChatMessage(bookmark.getInfo().getGenre(), bookmark.getRecord(), bookPics.get(i));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_borrow_result);
        // Both extras must be read before submitOrder, because its success path uses them for chat
        // messages and sharing.
        bookPics = getIntent().getStringArrayListExtra("bookPics");
        booksName = getIntent().getStringExtra("booksName");
        initViews();
        // The order is submitted from onCreate, so each screen instance submits once, plus any
        // retries made through the empty view.
        submitOrder();
        bindListeners();
    }
}
