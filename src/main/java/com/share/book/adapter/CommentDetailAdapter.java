package com.share.book.adapter;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.share.book.R;
import com.share.book.activity.PersonActivity;
import com.share.book.model.BookInfo;
import com.share.book.model.SectionRef;
import com.share.book.utils.ImageLoader;

/**
 * Binds each SectionRef row. Every filled view reads item.getExtra(), so getExtra() must not be
 * null. Its getCoverUrl() must not be null either, since the check below calls equals on it.
 */
public class CommentDetailAdapter extends com.c.a.a_2<SectionRef, com.c.a.b_2> {

    public CommentDetailAdapter() {
        super(R.layout.item_comment_detail);
    }

    @Override
    protected void a(com.c.a.b_2 holder, SectionRef item) {
        final BookInfo info = item.getExtra();
        ImageLoader.loadImage(b, info.getAuthorName(), (ImageView) holder.c(R.id.user_avata));
        holder.a(R.id.user_name, info.getBookName());
        holder.a(R.id.book_comment, item.getKind());
        holder.a(R.id.user_location, info.getLastChapter());
        // A tap opens PersonActivity, passing getBookId() as the "uid" extra.
        holder.c(R.id.item_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(b, PersonActivity.class);
                intent.putExtra("uid", info.getBookId());
                b.startActivity(intent);
            }
        });

        holder.a(R.id.register_time, item.getLabel());
        // "1" selects the male icon, anything else the female one
        if (info.getCoverUrl().equals("1")) {
            ((ImageView) holder.c(R.id.user_gendar)).setImageResource(R.mipmap.male);
        } else {
            ((ImageView) holder.c(R.id.user_gendar)).setImageResource(R.mipmap.female);
        }
    }
}
