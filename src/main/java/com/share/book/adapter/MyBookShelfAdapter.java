/*
 * Shows a user's shelf as one row per ChapterGroup: up to three cover previews, plus a tile of the
 * same size with the group title and count. A tap on the row opens MyShelfDetailActivity. The
 * covers and the tile share one size computed from the screen width, and the userId given at
 * construction is sent as uid with each tap.
 */
package com.share.book.adapter;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.share.book.R;
import com.share.book.activity.MyShelfDetailActivity;
import com.share.book.model.ChapterGroup;
import com.share.book.utils.DeviceUtils;
import com.share.book.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class MyBookShelfAdapter extends BaseQuickAdapter<ChapterGroup, BaseViewHolder> {

    public String userId;

    public MyBookShelfAdapter(String userId){
        super(R.layout.item_my_book_shelf);
        this.userId = userId;
    }

    @Override
    protected void convert(BaseViewHolder helper, final ChapterGroup group) {
        List<ImageView> imageViews = new ArrayList<>();
        imageViews.clear();
        imageViews.add((ImageView)helper.getView(R.id.book1));
        imageViews.add((ImageView)helper.getView(R.id.book2));
        imageViews.add((ImageView)helper.getView(R.id.book3));
        ImageView imageView;
        for (int i = 0; i < imageViews.size(); i++) {
            imageView = imageViews.get(i);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)imageView.getLayoutParams();
            // Four slots per row after 36dp of margins, at a 7:5 ratio. On a 1080 px screen at 3x
            // density that is (1080 - 108) / 4 = 243 px wide and 340 px tall.
            layoutParams.width = (DeviceUtils.getScreenWidthFromContext(mContext) - DeviceUtils.dpToPx(mContext, 36)) / 4;
            layoutParams.height = layoutParams.width * 7 / 5;
            imageViews.get(i).setLayoutParams(layoutParams);
        }
        int size = group.getChapters().size();
        // All three previews are hidden first so a recycled row shows no stale covers. Then one
        // view per chapter is revealed in order, so the group is expected to hold at most three
        // chapters, one per view.
        for (int i = 0; i < 3; i++)
            imageViews.get(i).setVisibility(View.INVISIBLE);
        for (int i = 0; i < size; i++) {
            imageViews.get(i).setVisibility(View.VISIBLE);
            ImageLoader.loadImage(mContext, group.getChapters().get(i).getCover(), imageViews.get(i));
        }
        LinearLayout catetory = helper.getView(R.id.layout_catetory);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)catetory.getLayoutParams();
        layoutParams.width = (DeviceUtils.getScreenWidthFromContext(mContext) - DeviceUtils.dpToPx(mContext, 36)) / 4;
        layoutParams.height = layoutParams.width * 7 / 5;
        catetory.setLayoutParams(layoutParams);
        helper.setText(R.id.item_category, group.getTitle());
        // The count is appended to an empty string so it is shown as text and not taken as a
        // string resource id.
        helper.setText(R.id.item_num, group.getCount()+"");
        helper.getView(R.id.item_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, MyShelfDetailActivity.class);
                intent.putExtra("title", group.getTitle());
                // The group's author value is sent as the id extra, along with its title and the
                // owner's uid.
                intent.putExtra("id", group.getAuthor());
                intent.putExtra("uid", userId);
                mContext.startActivity(intent);
            }
        });
    }
}
