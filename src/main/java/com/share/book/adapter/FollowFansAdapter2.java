/*
 * Binds each BookInfo into a user row: an avatar, a location line, a gender icon, and a name in
 * which the current search keyword is tinted. Tapping the row opens PersonActivity. BookInfo
 * getters are used for user data as they stand: getAuthorName loads the avatar image,
 * getLastChapter and getUpdateDate form the location text, getCoverUrl gives the gender code, and
 * getBookId is sent as the "uid" extra.
 */
package com.share.book.adapter;

import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.share.book.R;
import com.share.book.activity.PersonActivity;
import com.share.book.activity.SearchUserActivity;
import com.share.book.model.BookInfo;
import com.share.book.utils.ImageLoader;

public class FollowFansAdapter2 extends BaseQuickAdapter<BookInfo, BaseViewHolder> {

    public FollowFansAdapter2() {
        super(R.layout.item_follow_fans);
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, final BookInfo item) {
        ImageLoader.loadImage(mContext, item.getAuthorName(),
                (ImageView) baseViewHolder.getView(R.id.user_avata));
        // The two values are joined with " | ", so "Shanghai" and "3km" show as "Shanghai | 3km".
        baseViewHolder.setText(R.id.user_location, item.getLastChapter() + " | " + item.getUpdateDate());
        baseViewHolder.getView(R.id.layout_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(mContext, PersonActivity.class);
                intent.putExtra("uid", item.getBookId());
                mContext.startActivity(intent);
            }
        });
        if (item != null) {
            // Only the exact string "1" selects the male icon. Any other value shows the female
            // icon.
            if (item.getCoverUrl().equals("1")) {
                ((ImageView) baseViewHolder.getView(R.id.user_gendar)).setImageResource(R.mipmap.male);
            } else {
                ((ImageView) baseViewHolder.getView(R.id.user_gendar)).setImageResource(R.mipmap.female);
            }
        }
        ForegroundColorSpan span = new ForegroundColorSpan(mContext.getResources().getColor(R.color.main_color));

        SpannableStringBuilder builder = new SpannableStringBuilder(item.getBookName());
        // Only the first match is tinted. For example, name "booklover" with keyword "love" gives
        // index 4 and a span over 4..8. With no match, plain text is set.
        int i = item.getBookName().indexOf(SearchUserActivity.keyword);
        if (i != -1) {
            builder.setSpan(span, i, i + SearchUserActivity.keyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((TextView) baseViewHolder.getView(R.id.user_name)).setText(builder);
        } else {
            baseViewHolder.setText(R.id.user_name, item.getBookName());
        }
    }
}
