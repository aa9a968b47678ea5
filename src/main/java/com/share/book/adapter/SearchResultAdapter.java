/*
 * Binds search results as book cards with a tinted keyword match in the title and author, plus
 * optional check icons for picking books. Each Chapter's finished flag holds its checked state.
 * Tapping the check icon flips that flag and reports the change to OnBookCheckedListener.
 * setSelectMode shows or hides the icons by rebinding every card. Tapping the card itself opens
 * BookDetail in either mode.
 */
package com.share.book.adapter;

import android.content.Intent;
import android.support.v7.widget.CardView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.share.book.R;
import com.share.book.activity.BookDetail;
import com.share.book.activity.SearchBookActivity;
import com.share.book.model.Chapter;
import com.share.book.utils.DeviceUtils;
import com.share.book.utils.ImageLoader;

public class SearchResultAdapter extends BaseQuickAdapter<Chapter, BaseViewHolder> {

    /**
     * When true, every card shows its check icon. It is changed only through setSelectMode.
     */
    private boolean selectMode = false;

    /**
     * Set only by the one-argument constructor. The check icon's click handler calls it.
     */
    private OnBookCheckedListener listener;

    public SearchResultAdapter() {
        super(R.layout.item_search_result);
    }

    public SearchResultAdapter(OnBookCheckedListener listener) {
        super(R.layout.item_search_result);
        this.listener = listener;
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, final Chapter item) {
        ImageView imageView = baseViewHolder.getView(R.id.book_cover);
        final ImageView recommend = baseViewHolder.getView(R.id.select_recomend);
        CardView cardView = baseViewHolder.getView(R.id.card_cover);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cardView.getLayoutParams();
        // The cover card is a quarter of the screen width, so a 1080px screen gives 270 wide and
        // 270 * 7 / 5 = 378 tall.
        layoutParams.width = DeviceUtils.getScreenWidthFromContext(mContext) / 4;
        layoutParams.height = layoutParams.width * 7 / 5;
        cardView.setLayoutParams(layoutParams);
        ImageLoader.loadImage(mContext, item.getCover(), imageView);
        if (selectMode) {
            baseViewHolder.getView(R.id.select_recomend).setVisibility(View.VISIBLE);
        } else {
            baseViewHolder.getView(R.id.select_recomend).setVisibility(View.GONE);
        }
        // The icon image is set from the flag on every bind, even while hidden. A checked book
        // therefore still shows as checked after scrolling or a mode switch.
        if (item.isFinished()) {
            recommend.setImageResource(R.mipmap.book_package_checked_enabled);
        } else {
            recommend.setImageResource(R.mipmap.book_package_checked_disabled);
        }
        recommend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the flag and swaps the icon in place without rebinding, then reports the
                // new state along with the item.
                if (item.isFinished()) {
                    item.setFinished(false);
                    recommend.setImageResource(R.mipmap.book_package_checked_disabled);
                    listener.onBookChecked(false, item);
                } else {
                    item.setFinished(true);
                    recommend.setImageResource(R.mipmap.book_package_checked_enabled);
                    listener.onBookChecked(true, item);
                }
            }
        });
        ForegroundColorSpan span = new ForegroundColorSpan(mContext.getResources().getColor(R.color.main_color));

        SpannableStringBuilder builder = new SpannableStringBuilder(item.getContent());
        // Only the first occurrence is tinted. For example, title "Java Basics" with keyword
        // "Java" gives a span over 0..4.
        int titleIndex = item.getContent().indexOf(SearchBookActivity.keyword);
        if (titleIndex != -1) {
            builder.setSpan(span, titleIndex, titleIndex + SearchBookActivity.keyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((TextView) baseViewHolder.getView(R.id.book_title)).setText(builder);
        } else {
            baseViewHolder.setText(R.id.book_title, item.getContent());
        }

        SpannableStringBuilder authorBuilder = new SpannableStringBuilder(item.getTitle());
        int authorIndex = item.getTitle().indexOf(SearchBookActivity.keyword);
        if (authorIndex != -1) {
            authorBuilder.setSpan(span, authorIndex, authorIndex + SearchBookActivity.keyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((TextView) baseViewHolder.getView(R.id.book_author)).setText(new SpannableStringBuilder("作者: ").append(authorBuilder));
        } else {
            baseViewHolder.setText(R.id.book_author, "作者: " + item.getTitle());
        }
        // The chapter, status and updateTime values fill the publisher, list price and rent lines,
        // shown as they come.
        baseViewHolder.setText(R.id.book_publisher, "出版社: " + item.getChapter());
        baseViewHolder.setText(R.id.book_price_fee, "定价: " + item.getStatus());
        baseViewHolder.setText(R.id.book_comment_num, "租金: " + item.getUpdateTime());
        baseViewHolder.getView(R.id.card_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(mContext, BookDetail.class);
                intent.putExtra("bookId", item.getBookId());
                mContext.startActivity(intent);
            }
        });
    }

    /**
     * Rebinding every card makes the check icons appear or disappear together. Checked flags are
     * left as they are.
     */
    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        notifyDataSetChanged();
    }

    /**
     * Receives the new checked state and the Chapter whose finished flag was just flipped.
     */
    public interface OnBookCheckedListener {
        void onBookChecked(boolean checked, Chapter chapter);
    }
}
