/*
 * Binds each SectionRef to a comment row, copying its kind and label and several fields of its
 * BookInfo extra into the row's views. It picks a gender icon and opens PersonActivity for the row
 * when tapped.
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
import com.share.book.model.SectionRef;
import com.share.book.utils.ImageLoader;

public class CommentDetailAdapter extends BaseQuickAdapter<SectionRef, BaseViewHolder> {

    public CommentDetailAdapter() {
        super(R.layout.item_comment_detail);
    }

    @Override
    protected void convert(BaseViewHolder holder, SectionRef item) {
        // Every field below except kind and label comes from this extra, so getExtra() must not be
        // null.
        final BookInfo info = item.getExtra();
        // Each BookInfo getter fills a user view. getAuthorName() is the avatar image source,
        // getBookName() the user name and getLastChapter() the location.
        ImageLoader.loadImage(mContext, info.getAuthorName(), (ImageView) holder.getView(R.id.user_avata));
        holder.setText(R.id.user_name, info.getBookName());
        holder.setText(R.id.book_comment, item.getKind());
        holder.setText(R.id.user_location, info.getLastChapter());
        holder.getView(R.id.item_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, PersonActivity.class);
                // PersonActivity receives getBookId() as its "uid" extra.
                intent.putExtra("uid", info.getBookId());
                mContext.startActivity(intent);
            }
        });

        holder.setText(R.id.register_time, item.getLabel());
        // "1" selects the male icon, anything else the female one
        if (info.getCoverUrl().equals("1")) {
            ((ImageView) holder.getView(R.id.user_gendar)).setImageResource(R.mipmap.male);
        } else {
            ((ImageView) holder.getView(R.id.user_gendar)).setImageResource(R.mipmap.female);
        }
    }
}
