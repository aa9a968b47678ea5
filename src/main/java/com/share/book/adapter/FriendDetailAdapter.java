/*
 * Binds each BookContent as a friend card: a user header from its BookInfo plus a nested
 * four-column grid of that user's books, driven by a new FriendBookAdapter. The type given at
 * construction selects which single extra detail line the header shows. The avatar opens
 * PersonActivity and the rest of the card opens MyShelfActivity, both with the user's bookId as
 * uid.
 */
package com.share.book.adapter;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.share.book.R;
import com.share.book.activity.MyShelfActivity;
import com.share.book.activity.PersonActivity;
import com.share.book.model.BookContent;
import com.share.book.model.BookInfo;
import com.share.book.utils.ImageLoader;

public class FriendDetailAdapter extends BaseQuickAdapter<BookContent, BaseViewHolder> {

    /**
     * The value 0 shows updateDate, 1 shows the rating labeled 粉丝, 2 shows the source labeled 藏书,
     * and 3 shows wordTotal labeled 入驻. Any other value shows neither extra line.
     */
    private int type;

    public FriendDetailAdapter(int type){
        super(R.layout.item_friend_detail);
        this.type = type;
    }

    @Override
    protected void convert(BaseViewHolder helper, BookContent content) {
        final BookInfo info = content.getInfo();
        ImageLoader.loadImage(mContext, info.getAuthorName(), (ImageView)helper.getView(R.id.user_avata));
        helper.setText(R.id.user_name, info.getBookName());
        helper.setText(R.id.user_location, info.getLastChapter());
        // Both optional lines are hidden first because rows are recycled; the switch then reveals
        // at most one of them.
        helper.getView(R.id.user_num).setVisibility(View.GONE);
        helper.getView(R.id.user_distance).setVisibility(View.GONE);
        switch (type) {
            case 0:
                helper.getView(R.id.user_distance).setVisibility(View.VISIBLE);
                helper.setText(R.id.user_distance, info.getUpdateDate());
                break;
            case 1:
                helper.getView(R.id.user_num).setVisibility(View.VISIBLE);
                helper.setText(R.id.user_num, "粉丝: " + info.getRating());
                break;
            case 2:
                helper.getView(R.id.user_num).setVisibility(View.VISIBLE);
                helper.setText(R.id.user_num, "藏书: " + info.getSource());
                break;
            case 3:
                helper.getView(R.id.user_num).setVisibility(View.VISIBLE);
                helper.setText(R.id.user_num, "入驻: " + info.getWordTotal());
                break;
        }
        // A coverUrl of "1" picks the male icon; anything else picks the female one.
        if (info.getCoverUrl().equals("1"))
            ((ImageView)helper.getView(R.id.user_gendar)).setImageResource(R.mipmap.male);
        else
            ((ImageView)helper.getView(R.id.user_gendar)).setImageResource(R.mipmap.female);
        helper.getView(R.id.user_avata).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("uid", info.getBookId());
                intent.setClass(mContext, PersonActivity.class);
                mContext.startActivity(intent);
            }
        });
        helper.getView(R.id.item_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, MyShelfActivity.class);
                intent.putExtra("uid", info.getBookId());
                mContext.startActivity(intent);
            }
        });
        RecyclerView recyclerView = helper.getView(R.id.friend_books);
        // Each bind builds a new grid manager and adapter for the nested list, so nothing from a
        // recycled row's previous user carries over. The friend's id is passed in as the target
        // for book taps.
        recyclerView.setLayoutManager(new GridLayoutManager(mContext, 4));
        FriendBookAdapter bookAdapter = new FriendBookAdapter(info.getBookId());
        bookAdapter.openLoadAnimation(1);
        recyclerView.setAdapter(bookAdapter);
        bookAdapter.setNewData(content.getChapters());
    }
}
