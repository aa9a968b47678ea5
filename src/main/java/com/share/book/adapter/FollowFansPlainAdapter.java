package com.share.book.adapter;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.share.book.R;
import com.share.book.activity.PersonActivity;
import com.share.book.model.BookInfo;
import com.share.book.utils.ImageLoader;

/**
 * Same layout and binding as FollowFansAdapter, but the follow button keeps whatever state the
 * layout gives it.
 */
public class FollowFansPlainAdapter extends com.c.a.a_2<BookInfo, com.c.a.b_2> {

    public FollowFansPlainAdapter(){
        super(R.layout.item_follow_fans);
    }

    @Override
    protected void a(com.c.a.b_2 helper, final BookInfo info) {
        ImageLoader.loadImage(b, info.getAuthorName(), (ImageView)helper.c(R.id.user_avata));
        helper.a(R.id.user_name, info.getBookName());
        helper.a(R.id.user_location, info.getLastChapter() + " | " + info.getUpdateDate());
        helper.c(R.id.layout_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(b, PersonActivity.class);
                intent.putExtra("uid", info.getBookId());
                b.startActivity(intent);
            }
        });
        // "1" gives the male icon, and any other non-null value the female icon.
        if (info.getCoverUrl().equals("1"))
            ((ImageView)helper.c(R.id.user_gendar)).setImageResource(R.mipmap.male);
        else ((ImageView)helper.c(R.id.user_gendar)).setImageResource(R.mipmap.female);
    }
}
