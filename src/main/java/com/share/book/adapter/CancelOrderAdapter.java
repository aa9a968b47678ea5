/*
 * Binds each order row to a strip of chapter covers and wires its delete, card and detail actions.
 * convert puts the row's container into the shared bookContainer field, then addBookView inflates
 * one cover per chapter into it. Taps on a cover, the card or the detail link all open
 * OrderDetailActivity with the item's name as "order_id". The delete button calls deleteOrder, and
 * a successful server reply is passed on through OrderChangeListener so the host can refresh the
 * list.
 */
package com.share.book.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.share.book.R;
import com.share.book.activity.OrderDetailActivity;
import com.share.book.api.ApiUrls;
import com.share.book.model.Chapter;
import com.share.book.model.DownloadTask;
import com.share.book.utils.DeviceUtils;
import com.share.book.utils.ImageLoader;
import com.share.book.utils.NetworkUtils;
import com.share.book.utils.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.internal.http2.StreamResetException;

public class CancelOrderAdapter extends BaseQuickAdapter<DownloadTask, BaseViewHolder> {

    /**
     * Holds the container of the row currently being bound. convert must set it before any
     * addBookView call, because addBookView always adds to whichever row was bound last.
     */
    private LinearLayout bookContainer;
    /**
     * Called only after the server accepts a delete; the adapter never removes the row itself.
     */
    private OrderChangeListener listener;

    public CancelOrderAdapter(OrderChangeListener listener) {
        super(R.layout.item_book_cancel);
        this.listener = listener;
    }

    /**
     * Each cover goes in at index 0, so chapters appear in reverse order: chapters A, B, C show as
     * C, B, A.
     */
    private void addBookView(Chapter chapter, final String orderId) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_book, null);
        bookContainer.addView(view, 0);
        ImageView cover = (ImageView) view.findViewById(R.id.item_cover);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cover.getLayoutParams();
        // Five covers fit per row after 24 is taken off the screen width. With a width of 1080
        // this gives (1080 - 24) / 5 = 211, using integer division.
        params.width = (DeviceUtils.getScreenWidthFromContext(mContext) - 24) / 5;
        // Multiplying before dividing keeps the 5:7 shape: 211 * 7 / 5 = 295. Writing 7 / 5 first
        // would give 1 in integer math, and the height would stay 211.
        params.height = params.width * 7 / 5;
        cover.setLayoutParams(params);
        ImageLoader.loadImage(mContext, chapter.getCover(), cover);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, OrderDetailActivity.class);
                intent.putExtra("order_id", orderId);
                mContext.startActivity(intent);
            }
        });
    }

    /**
     * With no network only a toast is shown and no request goes out. Otherwise the order id is
     * posted as a form field along with the common parameters.
     */
    private void deleteOrder(String orderId) {
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            ToastUtils.showToastRes(R.string.no_network);
        } else {
            // "tk" is a token computed from the order id parameter
            OkHttpUtils.post().url("https://api.sharebook.example/index.php?&c=Order&a=delOrder")
                .params(ApiUrls.commonParams()).addParams("order_id", orderId).addParams("tk",
                ApiUrls.delOrderUrl("&order_id=" + orderId)).tag("first").build().execute(new Callback() {
                @Override
                public void onResponse(Object response, int id) {
                    final JSONObject object = (JSONObject) response;
                    // An errorCode of 0 means success. Any other value leaves the list unchanged
                    // and shows the server's errorMsg.
                    if (object.getInteger("errorCode") == 0) {
                        listener.onOrderChanged();
                    } else {
                        ToastUtils.showToast(object.getString("errorMsg"));
                    }
                }

                @Override
                public void onError(Call call, Exception e, int id) {
                    // Transport failures are logged and shown as a network error. The row stays
                    // as it was.
                    e.printStackTrace();
                    ToastUtils.showToastRes(R.string.Network_error);
                }

                @Override
                public Object parseNetworkResponse(Response response, int id) throws EOFException, InterruptedIOException, ProtocolException, StreamResetException, IOException {
                    // Runs before onResponse and parses the whole body into the JSONObject that
                    // onResponse casts back.
                    return JSON.parseObject(response.body().string());
                }
            });
        }
    }

    @Override
    protected void convert(BaseViewHolder holder, final DownloadTask item) {
        bookContainer = holder.getView(R.id.recycler_available_book);
        // Row views are recycled, so covers from an order bound earlier must be cleared first or
        // they would pile up.
        bookContainer.removeAllViews();
        for (int i = 0, s = item.getChapters().size(); i < s; i++) {
            addBookView(item.getChapters().get(i), item.getName());
        }
        ((TextView) holder.getView(R.id.order_id)).setText(item.getName());
        holder.getView(R.id.order_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the delete straight away, without asking for confirmation.
                deleteOrder(item.getName());
            }
        });
        holder.getView(R.id.card_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, OrderDetailActivity.class);
                intent.putExtra("order_id", item.getName());
                mContext.startActivity(intent);
            }
        });

        holder.getView(R.id.to_detail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, OrderDetailActivity.class);
                intent.putExtra("order_id", item.getName());
                mContext.startActivity(intent);
            }
        });
    }

    public interface OrderChangeListener {
        void onOrderChanged();
    }
}
