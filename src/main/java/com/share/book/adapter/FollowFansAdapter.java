package com.share.book.adapter;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.share.book.R;
import com.share.book.activity.PersonActivity;
import com.share.book.model.BookInfo;
import com.share.book.utils.ImageLoader;

/**
 * User list that binds like FollowFansPlainAdapter but also hides the follow button.
 */
public class FollowFansAdapter extends com.c.a.a_2<BookInfo, com.c.a.b_2> {

    public FollowFansAdapter(){
        super(R.layout.item_follow_fans);
    }

    @Override
    protected void a(com.c.a.b_2 helper, final BookInfo info) {
        ImageLoader.loadImage(b, info.getAuthorName(), (ImageView)helper.c(R.id.user_avata));
        helper.a(R.id.user_name, info.getBookName());
        helper.a(R.id.user_location, info.getLastChapter() + " | " + info.getUpdateDate());
        // The whole row opens the user's profile, with the book id field as the uid.
        helper.c(R.id.layout_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(b, PersonActivity.class);
                intent.putExtra("uid", info.getBookId());
                b.startActivity(intent);
            }
        });
        // Only a cover URL of exactly "1" shows the male icon. Any other value shows the female
        // icon, and the value must not be null.
        if (info.getCoverUrl().equals("1"))
            ((ImageView)helper.c(R.id.user_gendar)).setImageResource(R.mipmap.male);
        else ((ImageView)helper.c(R.id.user_gendar)).setImageResource(R.mipmap.female);
        // The follow button is hidden and does nothing here
        helper.c(R.id.follow).setVisibility(View.INVISIBLE);
        helper.c(R.id.follow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }
}
