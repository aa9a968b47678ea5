/*
 * Binds BookNote rows to a user summary taken from item.getUser(): an avatar, a name, location and
 * distance lines, the record time and a gender icon. Tapping item_layout opens PersonActivity with
 * info.getBookId() as "uid". Binding uses only the row's own item, with no network calls or shared
 * state.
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
import com.share.book.model.BookNote;
import com.share.book.utils.ImageLoader;

public class ReadRecordAdapter extends BaseQuickAdapter<BookNote, BaseViewHolder> {

    public ReadRecordAdapter( ) {
        super(R.layout.item_readed_detail);
    }

    @Override
    protected void convert(BaseViewHolder holder, final BookNote item) {
        // item.getUser() must be non-null, since every header field and the click handler read
        // from it.
        final BookInfo info = item.getUser();
        ImageLoader.loadImage(mContext, info.getAuthorName(), (ImageView) holder.getView(R.id.user_avata));
        holder.setText(R.id.user_name, info.getBookName());
        holder.setText(R.id.user_location, info.getLastChapter());
        holder.setText(R.id.user_distance, info.getUpdateDate());

        holder.getView(R.id.item_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent detail = new Intent();
                detail.setClass(mContext, PersonActivity.class);
                detail.putExtra("uid", info.getBookId());
                mContext.startActivity(detail);
            }
        });

        // The time text comes from the note itself, not from the user info.
        holder.setText(R.id.register_time, item.getTime());

        // Only the exact string "1" selects the male icon. Other values, empty included, select
        // female, and null throws.
        if(info.getCoverUrl().equals("1")){
            ((ImageView)(holder.getView(R.id.user_gendar))).setImageResource(R.mipmap.male);
        }else {
            ((ImageView)(holder.getView(R.id.user_gendar))).setImageResource(R.mipmap.female);
        }

    }
}
