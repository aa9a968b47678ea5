/*
 * Shows a grid of book covers for a shelf, with an optional check icon per book when the adapter
 * is built in select mode. Selection is stored in each Chapter's finished flag, so it stays with
 * the data across rebinds. Every toggle notifies the SelectListener so the host can react. Tapping
 * the cover card opens BookDetail for that book.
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

public class ChildBookShelfAdapter extends BaseQuickAdapter<Chapter, BaseViewHolder> {

    /**
     * Fixed at construction; it decides on every bind whether the check icon is shown.
     */
    private boolean selectMode = false;
    private SelectListener listener;

    public ChildBookShelfAdapter(SelectListener listener, boolean selectMode) {
        super(R.layout.item_child_book_shelf);
        this.listener = listener;
        this.selectMode = selectMode;
    }

    @Override
    protected void convert(BaseViewHolder helper, final Chapter chapter) {
        final ImageView imageView = helper.getView(R.id.book_cover);
        final ImageView select = helper.getView(R.id.item_select);
        final CardView cardView = helper.getView(R.id.book_cardView);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)cardView.getLayoutParams();
        // Five covers fit across after 24dp of margins, at a 7:5 height ratio. A 1080 px screen at
        // 3x density gives (1080 - 72) / 5 = 201 px wide and 201 * 7 / 5 = 281 px tall.
        layoutParams.width = (DeviceUtils.getScreenWidthFromContext(mContext) - DeviceUtils.dpToPx(mContext, 24)) / 5;
        layoutParams.height = layoutParams.width * 7 / 5;
        cardView.setLayoutParams(layoutParams);
        ImageLoader.loadImage(mContext, chapter.getCover(), imageView);
        helper.setText(R.id.book_title, chapter.getContent());
        helper.setText(R.id.book_price_fee, "定价: " + chapter.getStatus());
        helper.setText(R.id.book_price_rent, "租金: " + chapter.getUpdateTime());
        helper.getView(R.id.card_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, BookDetail.class);
                intent.putExtra("bookId", chapter.getBookId());
                mContext.startActivity(intent);
            }
        });
        if (selectMode) {
            select.setVisibility(View.VISIBLE);
            // The icon is set from the chapter's finished flag on each bind, because a recycled
            // row may still show another book's state.
            select.setImageResource(chapter.isFinished() ? R.mipmap.book_package_checked_enabled : R.mipmap.book_package_checked_disabled);
        } else select.setVisibility(View.INVISIBLE);
        helper.getView(R.id.item_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling happens only when a listener was given. The flag is flipped on the
                // model first, then the icon is redrawn from it and the listener is told, so the
                // host reads the new state.
                if (listener != null) {
                    chapter.setFinished(!chapter.isFinished());
                    select.setImageResource(chapter.isFinished() ? R.mipmap.book_package_checked_enabled : R.mipmap.book_package_checked_disabled);
                    listener.onSelectChanged();
                }
            }
        });
    }

    public interface SelectListener {
        void onSelectChanged();
    }
}
