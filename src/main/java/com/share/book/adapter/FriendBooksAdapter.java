/*
 * Binds BookContent rows as a user header from BookInfo above a nested four-column grid of that
 * item's chapters. Tapping the avatar opens PersonActivity, and tapping item_layout opens
 * MyShelfActivity. Both send info.getBookId() as "uid". Each bind builds a new FriendBookAdapter
 * keyed by that id and fills it with item.getChapters().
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

public class FriendBooksAdapter extends BaseQuickAdapter<BookContent, BaseViewHolder> {

    public FriendBooksAdapter() {
        super(R.layout.item_friend_detail);
    }

    @Override
    protected void convert(BaseViewHolder holder, BookContent item) {
        // item.getInfo() must be non-null, as the header, both click handlers and the child
        // adapter's id all read from it.
        final BookInfo info = item.getInfo();
        ImageLoader.loadImage(mContext, info.getAuthorName(), (ImageView) holder.getView(R.id.user_avata));
        holder.setText(R.id.user_name, info.getBookName());
        holder.setText(R.id.user_location, info.getLastChapter());
        holder.setText(R.id.user_distance, info.getUpdateDate());

        // The exact string "1" selects the male icon, any other value selects female, and null
        // throws.
        if(info.getCoverUrl().equals("1")){
            ((ImageView)(holder.getView(R.id.user_gendar))).setImageResource(R.mipmap.male);
        }else {
            ((ImageView)(holder.getView(R.id.user_gendar))).setImageResource(R.mipmap.female);
        }

        holder.getView(R.id.user_avata).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent detail = new Intent();
                detail.putExtra("uid", info.getBookId());
                detail.setClass(mContext, PersonActivity.class);
                mContext.startActivity(detail);
            }
        });

        // This tap goes to the user's shelf screen, while the avatar tap goes to the person
        // screen. Both use the same uid.
        holder.getView(R.id.item_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent detail = new Intent();
                detail.setClass(mContext, MyShelfActivity.class);
                detail.putExtra("uid", info.getBookId());
                mContext.startActivity(detail);
            }
        });

        // A new layout manager and child adapter are made on every bind. A recycled row therefore
        // never keeps the previous item's grid, at the cost of allocating per bind.
        RecyclerView bookRecycler = holder.getView(R.id.friend_books);
        bookRecycler.setLayoutManager(new GridLayoutManager(mContext, 4));
        // The child adapter receives the user id so its own rows can refer to this user.
        FriendBookAdapter bookAdapter = new FriendBookAdapter(info.getBookId());
        bookAdapter.openLoadAnimation(1);
        bookRecycler.setAdapter(bookAdapter);
        // The chapters are handed over after the adapter is attached, so the grid shows this
        // item's list from the first layout pass.
        bookAdapter.setNewData(item.getChapters());

    }
}
