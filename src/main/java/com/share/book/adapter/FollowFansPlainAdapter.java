/*
 * Binds each BookInfo into the same follow/fans row layout as FollowFansAdapter, but leaves the
 * follow view as the layout defines it. It fills the avatar, the name, a line joining lastChapter
 * and updateDate, and a gender icon. A row tap opens PersonActivity with the user's bookId as uid.
 */
package com.share.book.adapter;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.share.book.R;
import com.share.book.activity.PersonActivity;
import com.share.book.model.BookInfo;
import com.share.book.utils.ImageLoader;

public class FollowFansPlainAdapter extends BaseQuickAdapter<BookInfo, BaseViewHolder> {

    public FollowFansPlainAdapter(){
        super(R.layout.item_follow_fans);
    }

    @Override
    protected void convert(BaseViewHolder helper, final BookInfo info) {
        ImageLoader.loadImage(mContext, info.getAuthorName(), (ImageView)helper.getView(R.id.user_avata));
        helper.setText(R.id.user_name, info.getBookName());
        helper.setText(R.id.user_location, info.getLastChapter() + " | " + info.getUpdateDate());
        helper.getView(R.id.layout_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, PersonActivity.class);
                intent.putExtra("uid", info.getBookId());
                mContext.startActivity(intent);
            }
        });
        // A coverUrl equal to "1" selects the male icon; any other value selects the female icon.
        if (info.getCoverUrl().equals("1"))
            ((ImageView)helper.getView(R.id.user_gendar)).setImageResource(R.mipmap.male);
        else ((ImageView)helper.getView(R.id.user_gendar)).setImageResource(R.mipmap.female);
    }
}
