/*
 * Binds DownloadTask orders for the book-return list. Each row gets covers inflated from item_book
 * into a LinearLayout, the order id, and a confirm button hidden when the status is "in". The
 * card, the detail button and each cover open OrderDetailActivity with "order_id". The confirm
 * button shows a ConfirmDialog whose commit calls confirmReturn. confirmReturn checks the network,
 * posts the order id with a tk token, and on errorCode 0 calls ReturnListener. The bookContainer
 * field is set by convert before addBookView writes to it, so addBookView is only valid during a
 * convert call.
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

public class OrderReturnAdapter extends BaseQuickAdapter<DownloadTask, BaseViewHolder> {

    /**
     * Points at the cover container of the row being bound. Each convert call overwrites it, so
     * after binding it refers only to the last bound row.
     */
    private LinearLayout bookContainer;

    /**
     * Fixed for the adapter's life. The value "in" hides every row's confirm button, and any other
     * value shows it. A null status throws on equals during binding.
     */
    private String orderStatus;

    /**
     * Called only when the server answers a return confirmation with errorCode 0.
     */
    public interface ReturnListener{
        void onReturnConfirmed();
    }

    /**
     * Called without a null check, so it must be non-null whenever a confirmation can succeed.
     */
    private ReturnListener listener;

    public OrderReturnAdapter(String status, ReturnListener listener) {
        super(R.layout.item_book_return);
        this.orderStatus = status;
        this.listener = listener;
    }

    /**
     * The view is inflated with no parent and inserted at index 0, so each call puts its cover in
     * front of the earlier ones. Looping chapters 0 to n-1 therefore shows them in reverse, with
     * the last chapter first.
     */
    private void addBookView(Chapter book, final String orderId){
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_book, null);
        bookContainer.addView(view, 0);

        ImageView bookCover = (ImageView)view.findViewById(R.id.item_cover);

        // The cast requires the cover's parent inside item_book to be a LinearLayout, or binding
        // throws ClassCastException.
        LinearLayout.LayoutParams bookParams = (LinearLayout.LayoutParams) bookCover.getLayoutParams();
        // 24 px is taken off the screen width before splitting into five, with integer division.
        // For example, 1080 gives 1056 / 5 = 211 wide and 211 * 7 / 5 = 295 tall.
        bookParams.width = (DeviceUtils.getScreenWidthFromContext(mContext) - 24) / 5;
        bookParams.height = bookParams.width * 7 / 5;
        bookCover.setLayoutParams(bookParams);

        ImageLoader.loadImage(mContext, book.getCover(), bookCover);

        // orderId is captured for each cover, so every cover opens the order it was added for,
        // even after bookContainer moves on to another row.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent detail = new Intent();
                detail.setClass(mContext, OrderDetailActivity.class);
                detail.putExtra("order_id", orderId);
                mContext.startActivity(detail);
            }
        });
    }

    /**
     * With no network this only shows the no_network toast and sends nothing, so the listener is
     * not called.
     */
    private void confirmReturn(final DownloadTask task) {
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            ToastUtils.showToastRes(R.string.no_network);
        } else {
            // tk is built by ApiUrls.confirmReturnBookUrl from the same "&order_id=..." fragment
            // as the posted order_id, so the two must change together.
            OkHttpUtils.post().url("https://api.bookshare.example/index.php?&c=Order&a=confirmReturnBook")
                    .params(ApiUrls.commonParams())
                    .addParams("order_id", task.getName())
                    .addParams("tk", ApiUrls.confirmReturnBookUrl("&order_id="+task.getName()))
                    .tag("first")
                    .build()
                    .execute(new Callback() {
                        @Override
                        public void onResponse(Object response, int id) {
                            JSONObject res = (JSONObject)response;
                            // A missing errorCode makes getInteger return null, which throws here
                            // on unboxing.
                            if(res.getInteger("errorCode") == 0){
                                listener.onReturnConfirmed();
                            }else {
                                ToastUtils.showToast(res.getString("errorMsg"));
                            }
                        }

                        @Override
                        public void onError(Call call, Exception e, int id) {
                            // Failures are only printed. No toast is shown and the listener is not
                            // called, so the list stays as it was.
                            e.printStackTrace();
                        }

                        @Override
                        public Object parseNetworkResponse(Response response, int id) throws
                                EOFException, InterruptedIOException, ProtocolException, StreamResetException, IOException {
                            return JSON.parseObject(response.body().string());
                        }
                    });
        }
    }

    @Override
    protected void convert(BaseViewHolder holder, final DownloadTask item) {
        // This must come before the loop, because addBookView inserts into whatever bookContainer
        // points at.
        bookContainer = holder.getView(R.id.recycler_available_book);
        int size = item.getChapters().size();
        // A recycled holder's container still holds the previous order's covers, and clearing it
        // stops them from piling up. An empty chapter list leaves the row with no covers, and a
        // null list throws at size().
        bookContainer.removeAllViews();
        for (int i = 0; i < size; i++) {
            addBookView(item.getChapters().get(i), item.getName());
        }

        ((TextView)holder.getView(R.id.order_id)).setText(item.getName());

        if(orderStatus.equals("in")){
            holder.getView(R.id.order_confirm).setVisibility(View.GONE);
        }else {
            holder.getView(R.id.order_confirm).setVisibility(View.VISIBLE);
        }

        // The click listener is set even when the button is GONE, because a gone view cannot
        // receive taps.
        holder.getView(R.id.order_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfirmDialog confirm = new ConfirmDialog(mContext);
                confirm.setMainText("真的已经取到还书了吗？");
                confirm.setCancelText("还没有");
                confirm.setCommitText("收到了");
                confirm.setCommitListener(new ConfirmDialog.OnCommitListener() {
                    @Override
                    public void onCommit() {
                        // The DownloadTask bound to this row is captured, so the confirmation is
                        // sent for this row's order name.
                        confirmReturn(item);
                    }
                });
                confirm.show();
            }
        });

        // The card and the to_detail button both open the same order detail screen.
        holder.getView(R.id.card_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent detail = new Intent();
                detail.setClass(mContext, OrderDetailActivity.class);
                detail.putExtra("order_id", item.getName());
                mContext.startActivity(detail);
            }
        });

        holder.getView(R.id.to_detail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent detail = new Intent();
                detail.setClass(mContext, OrderDetailActivity.class);
                detail.putExtra("order_id", item.getName());
                mContext.startActivity(detail);
            }
        });
    }

}
