/*
 * Binds each BookInfo as a follow or fan row with an avatar, a name, a combined location line and
 * a gender icon. Tapping anywhere on the row opens PersonActivity for that user. The follow button
 * from the layout is hidden.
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

public class FollowFansAdapter extends BaseQuickAdapter<BookInfo, BaseViewHolder> {

    public FollowFansAdapter(){
        super(R.layout.item_follow_fans);
    }

    @Override
    protected void convert(BaseViewHolder helper, final BookInfo info) {
        ImageLoader.loadImage(mContext, info.getAuthorName(), (ImageView)helper.getView(R.id.user_avata));
        helper.setText(R.id.user_name, info.getBookName());
        // lastChapter and updateDate are joined with " | " into a single line.
        helper.setText(R.id.user_location, info.getLastChapter() + " | " + info.getUpdateDate());
        helper.getView(R.id.layout_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, PersonActivity.class);
                // The user's bookId is sent as the uid extra.
                intent.putExtra("uid", info.getBookId());
                mContext.startActivity(intent);
            }
        });
        // Only the exact string "1" gets the male icon; every other coverUrl value gets the female
        // icon.
        if (info.getCoverUrl().equals("1"))
            ((ImageView)helper.getView(R.id.user_gendar)).setImageResource(R.mipmap.male);
        else ((ImageView)helper.getView(R.id.user_gendar)).setImageResource(R.mipmap.female);
        // The follow button is hidden and does nothing here
        helper.getView(R.id.follow).setVisibility(View.INVISIBLE);
        helper.getView(R.id.follow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }
}
