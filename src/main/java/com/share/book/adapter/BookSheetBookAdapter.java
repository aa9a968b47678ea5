/*
 * Binds each Chapter to a book row inside a sheet's detail list. It sizes the card that wraps the
 * cover, loads the cover, and writes author, publisher, price and rent lines with fixed Chinese
 * label prefixes. Tapping the row opens BookDetail with a "bookId" extra.
 */
package com.share.book.adapter;

import android.content.Intent;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.share.book.R;
import com.share.book.activity.BookDetail;
import com.share.book.model.Chapter;
import com.share.book.utils.DeviceUtils;
import com.share.book.utils.ImageLoader;

public class BookSheetBookAdapter extends BaseQuickAdapter<Chapter, BaseViewHolder> {

    public BookSheetBookAdapter() {
        super(R.layout.item_book_sheet_detail);
    }

    @Override
    protected void convert(BaseViewHolder holder, final Chapter item) {

        ImageView cover = holder.getView(R.id.sheet_cover);

        CardView cardView = holder.getView(R.id.card_view);
        // The CardView is resized, not the ImageView, and the cast requires the card's parent in
        // item_book_sheet_detail to be a RelativeLayout, or binding throws ClassCastException.
        RelativeLayout.LayoutParams bookParams = (RelativeLayout.LayoutParams) cardView.getLayoutParams();
        // The width is a quarter of the screen and the height is 7/5 of that. For example, 1080 px
        // gives 270 x 378.
        bookParams.width = DeviceUtils.getScreenWidthFromContext(mContext) / 4;
        bookParams.height = bookParams.width * 7 / 5;
        cardView.setLayoutParams(bookParams);

        ImageLoader.loadImage(mContext, item.getCover(), cover);

        holder.setText(R.id.sheet_title, item.getContent());
        // Each label concatenates a literal prefix with a getter's value, so a null getter result
        // shows as the text "null" after the prefix.
        holder.setText(R.id.sheet_author, "作者: " + item.getTitle());
        holder.setText(R.id.sheet_publisher, "出版社 :" + item.getChapter());
        holder.setText(R.id.book_price_fee, "定价: " + item.getStatus());
        holder.setText(R.id.book_comment_num, "租金: "+ item.getUpdateTime());

        holder.getView(R.id.item_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, BookDetail.class);
                // The id sent to BookDetail comes from item.getBookId() and is read when the tap
                // happens.
                intent.putExtra("bookId", item.getBookId());
                mContext.startActivity(intent);
            }
        });

    }

}
