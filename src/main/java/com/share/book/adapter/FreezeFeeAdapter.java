/*
 * Lists orders whose deposit is held, one DownloadTask per row: name is the order id, path is the
 * time, label is the held amount, and the chapters become a strip of covers. Each bind clears the
 * strip and inflates one cover view per chapter. The card, the detail link and every cover open
 * OrderDetailActivity with the same order id.
 */
package com.share.book.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.share.book.R;
import com.share.book.activity.OrderDetailActivity;
import com.share.book.model.Chapter;
import com.share.book.model.DownloadTask;
import com.share.book.utils.DeviceUtils;
import com.share.book.utils.ImageLoader;

public class FreezeFeeAdapter extends BaseQuickAdapter<DownloadTask, BaseViewHolder> {

    /**
     * Points at the cover strip of the most recently bound row. It is reassigned on every convert
     * call and is not read anywhere else in this class.
     */
    private LinearLayout availableBookLayout;

    public FreezeFeeAdapter() {
        super(R.layout.item_freeze_fee);
    }

    /**
     * Inflates one cover and inserts it at index 0, so each new cover lands before the earlier
     * ones and the strip shows chapters in reverse list order.
     */
    private void addBookCover(final LinearLayout layoutBook, Chapter chapter, final String orderId) {
        View layoutView = LayoutInflater.from(mContext).inflate(R.layout.item_book, null);
        layoutBook.addView(layoutView, 0);
        ImageView imageView = (ImageView) layoutView.findViewById(R.id.item_cover);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
        // The 24 is subtracted in raw pixels, not dp. A 1080 px screen gives (1080 - 24) / 5 = 211
        // px wide and 211 * 7 / 5 = 295 px tall.
        layoutParams.width = (DeviceUtils.getScreenWidthFromContext(mContext) - 24) / 5;
        layoutParams.height = layoutParams.width * 7 / 5;
        imageView.setLayoutParams(layoutParams);
        ImageLoader.loadImage(mContext, chapter.getCover(), imageView);
        layoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, OrderDetailActivity.class);
                intent.putExtra("order_id", orderId);
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    protected void convert(BaseViewHolder helper, final DownloadTask item) {
        availableBookLayout = helper.getView(R.id.recycler_available_book);
        int size = item.getChapters().size();
        // Recycled rows still hold the previous order's covers, so the strip is emptied before it
        // is refilled.
        availableBookLayout.removeAllViews();
        for (int i = 0; i < size; i++) {
            addBookCover(availableBookLayout, item.getChapters().get(i), item.getName());
        }
        ((TextView)helper.getView(R.id.order_id)).setText(item.getName());
        ((TextView)helper.getView(R.id.order_time)).setText(item.getPath());
        ((TextView)helper.getView(R.id.order_fee)).setText("暂扣押金：" + item.getLabel());
        helper.getView(R.id.card_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, OrderDetailActivity.class);
                intent.putExtra("order_id", item.getName());
                mContext.startActivity(intent);
            }
        });
        helper.getView(R.id.to_detail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, OrderDetailActivity.class);
                intent.putExtra("order_id", item.getName());
                mContext.startActivity(intent);
            }
        });
    }
}
