/*
 * Binds each BookDetail2 to a book-sheet card. It picks a background gradient from the row
 * position, sizes the cover from the screen width, loads the cover and avatar images, fills the
 * title, intro and creator text, and sets two tap targets. Tapping the avatar opens PersonActivity
 * with a "uid" extra. Tapping the card opens BookSheetDetailActivity with a "sheet_id" extra. The
 * base adapter calls convert each time a row is bound, and each call replaces the row's earlier
 * click listeners.
 */
package com.share.book.adapter;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.share.book.R;
import com.share.book.activity.BookSheetDetailActivity;
import com.share.book.activity.PersonActivity;
import com.share.book.model.BookDetail2;
import com.share.book.utils.DeviceUtils;
import com.share.book.utils.ImageLoader;

public class BookSheetAdapter extends BaseQuickAdapter<BookDetail2, BaseViewHolder> {

    public BookSheetAdapter() {
        super(R.layout.item_book_sheet);
    }

    /**
     * The backgrounds are picked in turn by row position, with the array length as the modulus, so
     * adding or removing a drawable here changes the cycle with no other edit.
     */
    private int[] gradientBackgrounds = new int[]{
            R.drawable.gradient_a,
            R.drawable.gradient_b,
            R.drawable.gradient_c,
            R.drawable.gradient_d,
            R.drawable.gradient_e,
            R.drawable.gradient_f,
            R.drawable.gradient_g,
            R.drawable.gradient_h,
            R.drawable.gradient_i,
            R.drawable.gradient_j
    };

    /**
     * The row background index is the layout position modulo 10. For example, row 13 gets 13 % 10
     * = 3, which is gradient_d.
     */
    @Override
    protected void convert(BaseViewHolder holder, final BookDetail2 item) {
        ((RelativeLayout)holder.getView(R.id.item_layout)).setBackgroundResource(gradientBackgrounds[holder.getLayoutPosition() % gradientBackgrounds.length]);

        ImageView cover = holder.getView(R.id.sheet_cover);
        RelativeLayout.LayoutParams bookParams = (RelativeLayout.LayoutParams) cover.getLayoutParams();
        // The cover is a quarter of the screen width with a 5:7 aspect ratio, and integer division
        // truncates. On a 1080 px screen this gives 270 wide and 270 * 7 / 5 = 378 tall.
        bookParams.width = DeviceUtils.getScreenWidthFromContext(mContext) / 4;
        bookParams.height = bookParams.width * 7 / 5;
        cover.setLayoutParams(bookParams);

        // The value from item.getCode() is what ImageLoader loads into the cover.
        ImageLoader.loadImage(mContext, item.getCode(), cover);

        holder.setText(R.id.sheet_title, item.getDesc());
        holder.setText(R.id.sheet_intro, item.getUnit());

        ImageView avata = holder.getView(R.id.user_avata);
        avata.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, PersonActivity.class);
                // item.getDetail() must be non-null here and when binding the avatar image and
                // user name; otherwise binding or the tap throws NullPointerException.
                intent.putExtra("uid", item.getDetail().getBookId());
                mContext.startActivity(intent);
            }
        });

        ImageLoader.loadImage(mContext, item.getDetail().getAuthorName(), avata);
        // The creator line joins getBookName from the detail, a fixed Chinese separator and
        // item.getType().
        holder.setText(R.id.user_name, item.getDetail().getBookName()+" 创建于 " + item.getType());

        holder.getView(R.id.item_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, BookSheetDetailActivity.class);
                // The sheet id passed to the detail screen comes from item.getName().
                intent.putExtra("sheet_id", item.getName());
                mContext.startActivity(intent);
            }
        });

    }

}
