/*
 * Binds BookmarkRef rows from their BookInfo: an avatar, a name, a "lastChapter | updateDate" line
 * and a gender icon. Tapping the avatar opens PersonActivity with "uid". Tapping send_msg checks
 * ShareApplication.currentUser when the tap happens. With no user, it shows a ConfirmDialog whose
 * commit opens LoginActivity. Otherwise it opens ChatActivity with "userId" and "userName" extras.
 * Because login state is read on click and not when the row is bound, logging in after a row is
 * shown takes effect without rebinding it.
 */
package com.share.book.adapter;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.share.book.R;
import com.share.book.activity.LoginActivity;
import com.share.book.activity.PersonActivity;
import com.share.book.activity.ShareApplication;
import com.share.book.easechat.ChatActivity;
import com.share.book.model.BookInfo;
import com.share.book.model.BookmarkRef;
import com.share.book.utils.ImageLoader;
import com.share.book.view.ConfirmDialog;

public class BorrowResultAdapter extends BaseQuickAdapter<BookmarkRef, BaseViewHolder> {

    public BorrowResultAdapter() {
        super(R.layout.item_borrow_result);
    }

    @Override
    protected void convert(BaseViewHolder holder, BookmarkRef item) {
        // item.getInfo() must be non-null, since every following line and both click handlers
        // dereference it.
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

        // Only the exact string "1" picks the male icon, and any other value, empty included,
        // picks female. A null value makes equals throw NullPointerException.
        if(info.getCoverUrl().equals("1")){
            ((ImageView)(holder.getView(R.id.user_gendar))).setImageResource(R.mipmap.male);
        }else {
            ((ImageView)(holder.getView(R.id.user_gendar))).setImageResource(R.mipmap.female);
        }

        holder.getView(R.id.send_msg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null currentUser means not logged in, which routes to the login prompt instead
                // of chat.
                if(ShareApplication.currentUser == null){
                    ConfirmDialog confirm = new ConfirmDialog(mContext);
                    confirm.setMainText("您还没有登录哦~请先登录...");
                    confirm.setCancelText("随便看看");
                    confirm.setCommitText("立即登录");
                    // Only the commit action is wired here, and it leads to the login screen. No
                    // handler is set for the cancel choice.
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
                    // The chat target id comes from info.getGenre() and the shown name from
                    // info.getBookName().
                    intent.putExtra("userId", info.getGenre());
                    intent.putExtra("userName", info.getBookName());
                    mContext.startActivity(intent);
                }
            }
        });

    }

}
