package com.share.book.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.share.book.R;
import com.share.book.activity.OrderDetailActivity;
import com.share.book.api.ApiUrls;
import com.share.book.model.Chapter;
import com.share.book.model.DownloadTask;
import com.share.book.utils.DeviceUtils;
import com.share.book.utils.ImageLoader;
import com.share.book.utils.NetworkUtils;
import com.share.book.utils.ToastUtils;

import java.io.EOFException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.internal.http2.StreamResetException;

/**
 * Each DownloadTask is one order. getName() is its order id for the delete request, the detail
 * screen and the order_id label.
 */
public class CancelOrderAdapter extends com.c.a.a_2<DownloadTask, com.c.a.b_2> {

    /**
     * Reassigned on every bind. addBookView writes into whichever row was bound last, so it must
     * only be called from the bind below.
     */
    private LinearLayout bookContainer;
    private OrderChangeListener listener;

    public CancelOrderAdapter(OrderChangeListener listener) {
        super(R.layout.item_book_cancel);
        this.listener = listener;
    }

    private void addBookView(Chapter chapter, final String orderId) {
        View view = LayoutInflater.from(b).inflate(R.layout.item_book, null);
        // Index 0 prepends, so covers appear in reverse chapter order.
        bookContainer.addView(view, 0);
        ImageView cover = (ImageView) view.findViewById(R.id.item_cover);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cover.getLayoutParams();
        // Five covers fit across the screen width minus 24 px, with a 5:7 aspect. For example,
        // 1080 px gives (1080 - 24) / 5 = 211 wide and 211 * 7 / 5 = 295 high, with integer
        // division truncating.
        params.width = (DeviceUtils.getScreenWidthFromContext(b) - 24) / 5;
        params.height = params.width * 7 / 5;
        cover.setLayoutParams(params);
        ImageLoader.loadImage(b, chapter.getCover(), cover);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(b, OrderDetailActivity.class);
                intent.putExtra("order_id", orderId);
                b.startActivity(intent);
            }
        });
    }

    private void deleteOrder(String orderId) {
        // When offline, a tap only shows a toast. No request is queued or retried.
        if (!NetworkUtils.isNetworkAvailable(b)) {
            ToastUtils.showToastRes(R.string.no_network);
        } else {
            // "tk" is a token computed from the order id parameter
            ((com.a.a.a.c) com.a.a.a_2.e().a("https://api.sharebook.example/index.php?&c=Order&a=delOrder"))
                .b(ApiUrls.commonParams()).a("order_id", orderId).a("tk",
                ApiUrls.delOrderUrl("&order_id=" + orderId)).a("first").a().b(new com.a.a.b.a_2() {
                @Override
                public void a(Object response, int id) {
                    final JSONObject object = (JSONObject) response;
                    // Only errorCode 0 lets the listener reload the list. A response without
                    // errorCode throws on unboxing.
                    if (object.getInteger("errorCode") == 0) {
                        listener.onOrderChanged();
                    } else {
                        ToastUtils.showToast(object.getString("errorMsg"));
                    }
                }

                @Override
                public void a(Call call, Exception e, int id) {
                    // Transport failures are only logged. The row stays as it was and the user
                    // sees nothing.
                    e.printStackTrace();
                }

                @Override
                public Object b(Response response, int id) throws EOFException, InterruptedIOException, ProtocolException, StreamResetException {
                    // The success callback casts its response to JSONObject, so this must parse a
                    // JSON object.
                    return JSON.parseObject(response.body().string());
                }
            });
        }
    }

    @Override
    protected void a(com.c.a.b_2 holder, final DownloadTask item) {
        bookContainer = (LinearLayout) holder.c(R.id.recycler_available_book);
        // Clears covers left from an earlier bind before adding this order's chapters.
        bookContainer.removeAllViews();
        for (int i = 0, s = item.getChapters().size(); i < s; i++) {
            addBookView(item.getChapters().get(i), item.getName());
        }
        ((TextView) holder.c(R.id.order_id)).setText(item.getName());
        holder.c(R.id.order_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteOrder(item.getName());
            }
        });
        holder.c(R.id.card_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(b, OrderDetailActivity.class);
                intent.putExtra("order_id", item.getName());
                b.startActivity(intent);
            }
        });

        holder.c(R.id.to_detail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(b, OrderDetailActivity.class);
                intent.putExtra("order_id", item.getName());
                b.startActivity(intent);
            }
        });
    }

    public interface OrderChangeListener {
        void onOrderChanged();
    }
}
