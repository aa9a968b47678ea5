/*
 * Binds each ChapterPair into a card that pairs an owner header with one book. The pair's BookInfo
 * fills the header (avatar image, name, icon and two text lines), and its Chapter fills the book
 * part (cover, title and four labeled lines). Tapping the avatar opens PersonActivity for the
 * owner, and tapping the card opens BookDetail for the book.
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
import com.share.book.activity.PersonActivity;
import com.share.book.model.BookInfo;
import com.share.book.model.Chapter;
import com.share.book.model.ChapterPair;
import com.share.book.utils.DeviceUtils;
import com.share.book.utils.ImageLoader;

public class BookInfoAdapter extends BaseQuickAdapter<ChapterPair, BaseViewHolder> {

    public BookInfoAdapter(){
        super(R.layout.item_book_info);
    }

    @Override
    protected void convert(BaseViewHolder helper, final ChapterPair pair) {
        final BookInfo info = pair.getInfo();
        // The authorName value is the image source for the avatar, and bookName is the displayed
        // user name.
        ImageLoader.loadImage(mContext, info.getAuthorName(), (ImageView)helper.getView(R.id.user_avata));
        helper.setText(R.id.user_name, info.getBookName());
        // Icon choice: a null coverUrl shows the default item icon, the exact string "1" shows the
        // male icon, and any other value shows the female icon.
        if (info.getCoverUrl() == null)
            ((ImageView)helper.getView(R.id.user_gendar)).setImageResource(R.mipmap.item_default);
        else if (info.getCoverUrl().equals("1"))
            ((ImageView)helper.getView(R.id.user_gendar)).setImageResource(R.mipmap.male);
        else ((ImageView)helper.getView(R.id.user_gendar)).setImageResource(R.mipmap.female);
        helper.setText(R.id.user_location, info.getLastChapter());
        helper.setText(R.id.user_distance, info.getUpdateDate());
        helper.getView(R.id.user_avata).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, PersonActivity.class);
                // The owner's bookId is sent as the uid extra.
                intent.putExtra("uid", info.getBookId());
                mContext.startActivity(intent);
            }
        });
        final Chapter chapter = pair.getChapter();
        ImageView cover = helper.getView(R.id.book_cover);
        CardView cardCover = helper.getView(R.id.card_cover);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)cardCover.getLayoutParams();
        // The cover card is a quarter of the screen wide with a 7:5 height ratio, and integer math
        // truncates. On a 1080 px screen that gives 270 x 378 px.
        layoutParams.width = DeviceUtils.getScreenWidthFromContext(mContext) / 4;
        layoutParams.height = layoutParams.width * 7 / 5;
        cardCover.setLayoutParams(layoutParams);
        ImageLoader.loadImage(mContext, chapter.getCover(), cover);
        // Chapter fields map to labels by position: content is the title, title is the author,
        // chapter is the publisher, status is the list price and updateTime is the rent.
        helper.setText(R.id.book_title, chapter.getContent());
        helper.setText(R.id.book_author, "作者: " + chapter.getTitle());
        helper.setText(R.id.book_publisher, "出版社: " + chapter.getChapter());
        helper.setText(R.id.book_price_fee, "定价: " + chapter.getStatus());
        helper.setText(R.id.book_comment_num, "租金: " + chapter.getUpdateTime());
        helper.getView(R.id.card_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, BookDetail.class);
                intent.putExtra("bookId", chapter.getBookId());
                mContext.startActivity(intent);
            }
        });
    }
}
