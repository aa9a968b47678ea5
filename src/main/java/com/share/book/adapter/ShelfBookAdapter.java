/*
 * Shows shelf books as cover tiles, three to a row, each with a check icon used in selection mode.
 * The cover's tap handler checks selectMode at tap time. In select mode it toggles the item's
 * finished flag and reports the URL and position to OnShelfBookCheckedListener. Otherwise it opens
 * BookDetail with the book id. setSelectMode rebinds all tiles so the icons' visibility follows
 * the mode.
 */
package com.share.book.adapter;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.share.book.R;
import com.share.book.activity.BookDetail;
import com.share.book.model.Chapter;
import com.share.book.utils.DeviceUtils;
import com.share.book.utils.ImageLoader;

public class ShelfBookAdapter extends BaseQuickAdapter<Chapter, BaseViewHolder> {

    private boolean selectMode = false;

    private OnShelfBookCheckedListener listener;

    public ShelfBookAdapter() {
        super(R.layout.item_shelf_book);
    }

    public ShelfBookAdapter(OnShelfBookCheckedListener listener) {
        super(R.layout.item_shelf_book);
        this.listener = listener;
    }

    @Override
    protected void convert(final BaseViewHolder baseViewHolder, final Chapter item) {
        final ImageView icon = baseViewHolder.getView(R.id.item_cover);
        final ImageView selectView = baseViewHolder.getView(R.id.item_select);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) icon.getLayoutParams();
        // Three tiles per row after a 40dp margin, each reduced by 24px. Example: a 1080px screen
        // with a 120px margin gives (1080 - 120) / 3 - 24 = 296.
        params.width = (DeviceUtils.getScreenWidthFromContext(mContext) - DeviceUtils.dpToPx(mContext, 40.0F)) / 3 - 24;
        // Integer math keeps a 5:7 shape: 296 * 7 / 5 = 2072 / 5 = 414.
        params.height = params.width * 7 / 5;
        icon.setLayoutParams(params);
        ImageLoader.loadImage(mContext, item.getCover(), icon);
        baseViewHolder.setText(R.id.item_title, item.getContent());
        // Only visibility depends on the mode. The checked flag is kept, so selections reappear if
        // select mode is entered again.
        if (selectMode) {
            selectView.setVisibility(View.VISIBLE);
        } else {
            selectView.setVisibility(View.GONE);
        }
        // The icon follows the item's finished flag, the checked state kept across rebinding.
        if (item.isFinished()) {
            selectView.setImageResource(R.mipmap.book_package_checked_enabled);
        } else {
            selectView.setImageResource(R.mipmap.book_package_checked_disabled);
        }
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // selectMode is read when the cover is tapped, not when the tile is bound. A mode
                // switch therefore changes tap behaviour even on tiles not yet rebound.
                if (selectMode) {
                    if (item.isFinished()) {
                        item.setFinished(false);
                        selectView.setImageResource(R.mipmap.book_package_checked_disabled);
                        // Reports the item's URL and baseViewHolder.getLayoutPosition() read at tap time. The
                        // listener is set only by the one-argument constructor.
                        listener.onShelfBookChecked(false, item.getUrl(), baseViewHolder.getLayoutPosition());
                    } else {
                        item.setFinished(true);
                        selectView.setImageResource(R.mipmap.book_package_checked_enabled);
                        listener.onShelfBookChecked(true, item.getUrl(), baseViewHolder.getLayoutPosition());
                    }
                } else {
                    // Outside select mode, a tap on the cover opens the book's detail screen
                    // instead of toggling.
                    Intent intent = new Intent();
                    intent.setClass(mContext, BookDetail.class);
                    intent.putExtra("bookId", item.getBookId());
                    mContext.startActivity(intent);
                }
            }
        });
    }

    /**
     * Rebinds every tile to show or hide the check icons. Finished flags are not reset here.
     */
    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        notifyDataSetChanged();
    }

    public interface OnShelfBookCheckedListener {
        /**
         * The isbn parameter receives the item's URL as a string. The position parameter receives
         * the holder's getLayoutPosition() value.
         */
        void onShelfBookChecked(boolean checked, String isbn, int position);
    }
}
