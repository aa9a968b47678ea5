/*
 * Binds each borrowing order to a row of chapter covers with cancel, confirm-pickup and detail
 * actions, for one order status fixed at construction. convert puts the row's container into the
 * shared bookContainer field and adds covers through addBookView. It shows the confirm button only
 * when the status is "in". Cancel and confirm each open a ConfirmDialog, and only its commit
 * callback calls changeOrderStatus. That method posts to the cancel or confirm endpoint and, on
 * errorCode 0, tells OrderChangeListener so the host can reload. Taps on a cover, the card or the
 * detail link open OrderDetailActivity with the item's name as "order_id".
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
import com.share.book.view.ConfirmDialog;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.internal.http2.StreamResetException;

public class GetBookAdapter extends BaseQuickAdapter<DownloadTask, BaseViewHolder> {

    /**
     * Called only after the server accepts a cancel or a confirm.
     */
    private OrderChangeListener listener;

    /**
     * Set once for the adapter's lifetime and compared with "in" on every bind, so it must not be
     * null.
     */
    private String status;

    /**
     * Holds the container of the row being bound. convert sets it before calling addBookView,
     * which always adds to the row bound last.
     */
    private LinearLayout bookContainer;

    public GetBookAdapter(OrderChangeListener listener, String status) {
        super(R.layout.item_book_get);
        this.listener = listener;
        this.status = status;
    }

    private void addBookView(Chapter chapter, final String orderId) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_book, null);
        // Inserting at index 0 reverses the chapter order: chapters A, B, C appear as C, B, A.
        bookContainer.addView(view, 0);
        ImageView cover = (ImageView) view.findViewById(R.id.item_cover);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cover.getLayoutParams();
        // Five covers per row after 24 is taken off the screen width. For example, (1080 - 24) / 5
        // = 211 with integer division.
        params.width = (DeviceUtils.getScreenWidthFromContext(mContext) - 24) / 5;
        // Multiplying first keeps the 5:7 shape: 211 * 7 / 5 = 295, whereas 7 / 5 alone would be
        // 1.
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
     * The cancel flag chooses both the endpoint and the matching tk helper, so the two always
     * describe the same action. True cancels the order, and false confirms the book was picked up.
     * With no network only a toast appears.
     */
    private void changeOrderStatus(DownloadTask item, boolean cancel) {
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            ToastUtils.showToastRes(R.string.no_network);
        } else {
            String url = cancel ? "https://api.sharebook.example/index.php?&c=Order&a=cancelOrder"
                : "https://api.sharebook.example/index.php?&c=Order&a=confirmGetBook";
            // "tk" is a token computed from the order id parameter
            OkHttpUtils.post().url(url).params(ApiUrls.commonParams()).addParams("order_id", item.getName()).addParams("tk",
                cancel ? ApiUrls.cancelOrderUrl("&order_id=" + item.getName()) : ApiUrls.confirmGetBookUrl("&order_id=" + item.getName())).tag("first").build()
                .execute(new Callback() {
                    @Override
                    public void onResponse(Object response, int id) {
                        final JSONObject object = (JSONObject) response;
                        // errorCode 0 means success. Any other code shows the server's errorMsg
                        // and leaves the list as it is.
                        if (object.getInteger("errorCode") == 0) {
                            listener.onOrderChanged();
                        } else {
                            ToastUtils.showToast(object.getString("errorMsg"));
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // Failures are logged and shown as a network error. Nothing else changes
                        // on screen, and the button can be tapped again to resend.
                        e.printStackTrace();
                        ToastUtils.showToastRes(R.string.Network_error);
                    }

                    @Override
                    public Object parseNetworkResponse(Response response, int id) throws EOFException, InterruptedIOException, ProtocolException, StreamResetException, IOException {
                        // Runs before onResponse and parses the body into the JSONObject that
                        // onResponse casts back.
                        return JSON.parseObject(response.body().string());
                    }
                });
        }
    }

    @Override
    protected void convert(BaseViewHolder holder, final DownloadTask item) {
        bookContainer = holder.getView(R.id.recycler_available_book);
        // Recycled rows still hold covers from an earlier order, so they are cleared before this
        // order's covers are added.
        bookContainer.removeAllViews();
        for (int i = 0, s = item.getChapters().size(); i < s; i++) {
            addBookView(item.getChapters().get(i), item.getName());
        }
        ((TextView) holder.getView(R.id.order_id)).setText(item.getName());
        // Any status other than "in" hides the confirm button, so such lists offer only cancel and
        // the detail actions.
        if (status.equals("in")) {
            holder.getView(R.id.order_confirm).setVisibility(View.VISIBLE);
        } else {
            holder.getView(R.id.order_confirm).setVisibility(View.GONE);
        }
        holder.getView(R.id.order_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ConfirmDialog dialog = new ConfirmDialog(mContext);
                // Asks whether to really cancel, noting that the full deposit is returned and the
                // books can be borrowed again from cancelled orders.
                dialog.setMainText("真的要取消订单吗？");
                dialog.setInfo("1、取消后将返还全部押金；\n2、可以从已取消订单中再次借阅。");
                dialog.setCancelText("再等等");
                dialog.setCommitText("狠心取消");
                dialog.setCommitListener(new ConfirmDialog.OnCommitListener() {
                    @Override
                    public void onCommit() {
                        // Only the commit button sends the cancel request; choosing the cancel
                        // text sends nothing.
                        changeOrderStatus(item, true);
                    }
                });
                dialog.show();
            }
        });

        holder.getView(R.id.order_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ConfirmDialog dialog = new ConfirmDialog(mContext);
                // Asks whether the book was really picked up. It states the terms: return within
                // the 20-day loan, and one yuan extra for each overdue day.
                dialog.setMainText("真的取到书了吗？");
                dialog.setInfo("请确保已拿到借阅的图书\n1、如果还没有，请尝试联系ta，好书不等人哦！\n2、如果确认取到了，请在借期(20天)内归还；\n3、如果超期未归还，每天额外收取一元租金！");
                dialog.setCancelText("还没有");
                dialog.setCommitText("取到了");
                dialog.setCommitListener(new ConfirmDialog.OnCommitListener() {
                    @Override
                    public void onCommit() {
                        // Passing false routes the request to the confirm-pickup endpoint and its
                        // token helper.
                        changeOrderStatus(item, false);
                    }
                });
                dialog.show();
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

    /**
     * Declared separately from CancelOrderAdapter's interface of the same name, so a host serving
     * both adapters must implement each one.
     */
    public interface OrderChangeListener {
        void onOrderChanged();
    }
}
