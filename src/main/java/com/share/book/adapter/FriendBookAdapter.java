/*
 * Fills a small grid of a friend's book covers, each with its title. A tap on any book opens
 * MyShelfActivity for the friend whose id was given at construction, not a page for that book.
 */
package com.share.book.adapter;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.share.book.R;
import com.share.book.activity.MyShelfActivity;
import com.share.book.model.Chapter;
import com.share.book.utils.DeviceUtils;
import com.share.book.utils.ImageLoader;

public class FriendBookAdapter extends BaseQuickAdapter<Chapter, BaseViewHolder> {

    /**
     * Owner of every book in this adapter; it is sent as the uid extra on each tap.
     */
    private String userId;

    public FriendBookAdapter(String userId){
        super(R.layout.item_friend_book);
        this.userId = userId;
    }

    @Override
    protected void convert(BaseViewHolder helper, final Chapter chapter) {
        ImageView cover = helper.getView(R.id.item_cover);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)cover.getLayoutParams();
        // Four covers per row after 36dp of margins, at a 7:5 ratio. A 1080 px screen at 3x
        // density gives (1080 - 108) / 4 = 243 px wide and 243 * 7 / 5 = 340 px tall.
        layoutParams.width = (DeviceUtils.getScreenWidthFromContext(mContext) - DeviceUtils.dpToPx(mContext, 36)) / 4;
        layoutParams.height = layoutParams.width * 7 / 5;
        cover.setLayoutParams(layoutParams);
        ImageLoader.loadImage(mContext, chapter.getCover(), cover);
        helper.setText(R.id.item_title, chapter.getContent());
        helper.getView(R.id.item_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, MyShelfActivity.class);
                intent.putExtra("uid", userId);
                mContext.startActivity(intent);
            }
        });
    }
}
