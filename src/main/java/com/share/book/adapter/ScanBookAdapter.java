/*
 * Shows each Chapter as a cover tile with its getContent text as the title. Tiles are sized so
 * four fit across the screen after a 40dp margin. Tapping the cover opens BookDetail with the
 * item's book id.
 */
package com.share.book.adapter;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.share.book.R;
import com.share.book.activity.BookDetail;
import com.share.book.model.Chapter;
import com.share.book.utils.DeviceUtils;
import com.share.book.utils.ImageLoader;

public class ScanBookAdapter extends BaseQuickAdapter<Chapter, BaseViewHolder> {

    public ScanBookAdapter() {
        super(R.layout.item_scan_book);
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, final Chapter item) {
        ImageView icon = baseViewHolder.getView(R.id.item_cover);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) icon.getLayoutParams();
        // Example: on a 1080px screen where 40dp comes to 120px, the width is (1080 - 120) / 4 =
        // 240px. Integer division drops any remainder.
        params.width = (DeviceUtils.getScreenWidthFromContext(mContext) - DeviceUtils.dpToPx(mContext, 40.0F)) / 4;
        // Keeps a 5:7 cover shape, so a width of 240 gives a height of 336.
        params.height = params.width * 7 / 5;
        icon.setLayoutParams(params);
        ImageLoader.loadImage(mContext, item.getCover(), icon);
        baseViewHolder.setText(R.id.item_title, item.getContent());
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(mContext, BookDetail.class);
                intent.putExtra("bookId", item.getBookId());
                mContext.startActivity(intent);
            }
        });
    }
}
