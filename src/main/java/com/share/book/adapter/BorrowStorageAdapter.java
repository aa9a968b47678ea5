/*
 * Binds ReadState rows showing a user's BookInfo with the same avatar, gender icon, chat and
 * login-prompt flow as the borrow result list, plus a borrow button driven by item.isFinished().
 * When the book is finished and a user is logged in, tapping borrow posts an add-to-cart request.
 * parseNetworkResponse turns the body into a fastjson JSONObject, and onResponse reads errorCode
 * from it. With errorCode 0 the AddToCartListener gets the button view and isbn. Any other
 * errorCode shows the server's errorMsg as a toast.
 */
package com.share.book.adapter;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.share.book.R;
import com.share.book.activity.BookDetail;
import com.share.book.activity.LoginActivity;
import com.share.book.activity.PersonActivity;
import com.share.book.activity.ShareApplication;
import com.share.book.api.ApiUrls;
import com.share.book.easechat.ChatActivity;
import com.share.book.model.BookInfo;
import com.share.book.model.ReadState;
import com.share.book.utils.ImageLoader;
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

public class BorrowStorageAdapter extends BaseQuickAdapter<ReadState, BaseViewHolder> {

    /**
     * The listener can be null, and onResponse checks for that before calling it.
     */
    private AddToCartListener listener;

    public BorrowStorageAdapter(AddToCartListener listener) {
        super(R.layout.item_book_storage);
        this.listener = listener;
    }

    /**
     * Called only after the server reports errorCode 0. It receives the borrow button view and the
     * isbn argument given to addToCart.
     */
    public interface AddToCartListener{
        void onAddedToCart(View view, String isbn);
    }

    /**
     * The request sends the common params plus uid, isbn and tk. The isbn parameter is read from
     * BookDetail.currentBook.getUrl(), so currentBook must be non-null when this runs. The isbn
     * argument is only forwarded to the listener.
     */
    private void addToCart(final String userId, final View view, final String isbn){
        // tk is computed by ApiUrls.addToCartUrl from the same "&uid=...&isbn=..." fragment as the
        // posted values, so changing either posted value means changing that fragment too.
        OkHttpUtils.post().url("https://api.bookshare.example/index.php?&c=Cart&a=addToCart")
                .params(ApiUrls.commonParams())
                .addParams("uid", userId)
                .addParams("isbn", BookDetail.currentBook.getUrl())
                .addParams("tk", ApiUrls.addToCartUrl("&uid="+userId+"&isbn="+BookDetail.currentBook.getUrl()))
                .tag("first")
                .build()
                .execute(new Callback() {
                    // response is the object returned by parseNetworkResponse. If errorCode is
                    // missing, getInteger returns null and the comparison with 0 throws
                    // NullPointerException on unboxing.
                    @Override
                    public void onResponse(Object response, int id) {
                        JSONObject res = (JSONObject)response;
                        if(res.getInteger("errorCode") == 0){
                            if(listener != null){
                                listener.onAddedToCart(view, isbn);
                            }
                        }else {
                            // A non-zero errorCode shows the server's own errorMsg text and skips
                            // the listener.
                            ToastUtils.showToast(res.getString("errorMsg"));
                        }
                    }

                    // Errors show a network error toast; the listener is not called.
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        ToastUtils.showToastRes(R.string.Network_error);
                    }

                    @Override
                    public Object parseNetworkResponse(Response response, int id) throws
                            EOFException, InterruptedIOException, ProtocolException, StreamResetException, IOException {
                        // The body is read once as a string and parsed into a JSONObject, which
                        // onResponse then casts back.
                        return JSON.parseObject(response.body().string());
                    }
        });
    }

    @Override
    protected void convert(final BaseViewHolder holder, final ReadState item) {
        // item.getInfo() must be non-null, because the header, the click handlers and the
        // addToCart arguments all read from it.
        final BookInfo info = item.getInfo();
        ImageLoader.loadImage(mContext, info.getAuthorName(), (ImageView) holder.getView(R.id.user_avata));
        holder.setText(R.id.user_name, info.getBookName());
        holder.setText(R.id.user_location, info.getLastChapter()+" | "+info.getUpdateDate());

        holder.getView(R.id.user_avata).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent detail = new Intent();
                detail.setClass(mContext, PersonActivity.class);
                detail.putExtra("uid", info.getBookId());
                mContext.startActivity(detail);
            }
        });

        // Only the exact string "1" selects the male icon, and a null value throws.
        if(info.getCoverUrl().equals("1")){
            ((ImageView)(holder.getView(R.id.user_gendar))).setImageResource(R.mipmap.male);
        }else {
            ((ImageView)(holder.getView(R.id.user_gendar))).setImageResource(R.mipmap.female);
        }

        holder.getView(R.id.send_msg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ShareApplication.currentUser == null){
                    ConfirmDialog confirm = new ConfirmDialog(mContext);
                    confirm.setMainText("您还没有登录哦~请先登录...");
                    confirm.setCancelText("随便看看");
                    confirm.setCommitText("立即登录");
                    confirm.setCommitListener(new ConfirmDialog.OnCommitListener() {
                        @Override
                        public void onCommit() {
                            Intent intent = new Intent();
                            intent.setClass(mContext, LoginActivity.class);
                            mContext.startActivity(intent);
                        }
                    });
                    confirm.show();
                }else {
                    Intent intent = new Intent();
                    intent.setClass(mContext, ChatActivity.class);
                    intent.putExtra("userId", info.getGenre());
                    intent.putExtra("userName", info.getBookName());
                    mContext.startActivity(intent);
                }
            }
        });


        // Rows are recycled, so both branches set the background and the text, which keeps an
        // earlier row's state from showing. A finished item shows the main color with "借阅", and an
        // unfinished one shows gray with "借阅中".
        if(item.isFinished()){
            holder.getView(R.id.borrow).setBackgroundResource(R.drawable.round_corner_main_color);
            ((TextView)holder.getView(R.id.borrow)).setText("借阅");
        }else {
            holder.getView(R.id.borrow).setBackgroundResource(R.drawable.round_corner_gray_color);
            ((TextView)holder.getView(R.id.borrow)).setText("借阅中");
        }

        // The listener is set in both states, but isFinished() is read again on click. Taps on an
        // unfinished row do nothing.
        holder.getView(R.id.borrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(item.isFinished()){
                    if(ShareApplication.currentUser == null){
                        ConfirmDialog confirm = new ConfirmDialog(mContext);
                        confirm.setMainText("您还没有登录哦~请先登录...");
                        confirm.setCancelText("随便看看");
                        confirm.setCommitText("立即登录");
                        confirm.setCommitListener(new ConfirmDialog.OnCommitListener() {
                            @Override
                            public void onCommit() {
                                Intent intent = new Intent();
                                intent.setClass(mContext, LoginActivity.class);
                                mContext.startActivity(intent);
                            }
                        });
                        confirm.show();
                    }else {
                        // The uid comes from info.getBookId(), the button view is the tapped
                        // target, and the isbn argument comes from info.getGenre().
                        addToCart(info.getBookId(), holder.getView(R.id.borrow), info.getGenre());
                    }
                }
            }
        });

    }

}
