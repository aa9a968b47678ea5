/*
 * Shows a grid of square tiles built from BookItem entries and routes each tap. Items with a pic
 * are categories and open CategoryDetail. Items without one are shortcuts matched by name: they
 * open CategoryDetail with a preset page index, open BookSheetActivity, open MyShelfActivity for
 * the signed-in user, or pass the tap to ScanListener. The shelf shortcut reads
 * ShareApplication.currentUser at tap time and shows a login prompt when it is null.
 */
package com.share.book.adapter;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.share.book.R;
import com.share.book.activity.BookSheetActivity;
import com.share.book.activity.CategoryDetail;
import com.share.book.activity.LoginActivity;
import com.share.book.activity.MyShelfActivity;
import com.share.book.activity.ShareApplication;
import com.share.book.model.BookItem;
import com.share.book.utils.DeviceUtils;
import com.share.book.utils.ImageLoader;
import com.share.book.view.ConfirmDialog;

/**
 * Grid of category tiles and fixed shortcut tiles. What a click opens depends on whether the item
 * has a pic.
 */
public class CategoryAdapter2 extends BaseQuickAdapter<BookItem, BaseViewHolder> {

    /**
     * Called for the scan shortcut tile; it is set once by the constructor.
     */
    private ScanListener listener;

    public CategoryAdapter2(ScanListener listener){
        super(R.layout.item_category);
        this.listener = listener;
    }

    /**
     * Asks a user who is not signed in to log in. Only the commit button gets a listener here, and
     * it opens LoginActivity.
     */
    private void showLoginDialog() {
        ConfirmDialog dialog = new ConfirmDialog(mContext);
        dialog.setMainText("您还没有登录哦~请先登录...");
        dialog.setCancelText("随便看看");
        dialog.setCommitText("立即登录");
        dialog.setCommitListener(new ConfirmDialog.OnCommitListener() {
            @Override
            public void onCommit() {
                Intent intent = new Intent();
                intent.setClass(mContext, LoginActivity.class);
                mContext.startActivity(intent);
            }
        });
        dialog.show();
    }

    @Override
    protected void convert(BaseViewHolder helper, final BookItem item) {
        final ImageView imageView = helper.getView(R.id.item_cover);
        // Items with a non-empty pic load their image through ImageLoader. The rest show a local
        // drawable whose resource id is held in the iconRes field.
        if (!TextUtils.isEmpty(item.getPic()))
            ImageLoader.loadImage(mContext, item.getPic(), imageView);
        else
            imageView.setImageResource(item.getIconRes());
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)imageView.getLayoutParams();
        // Each tile side is one fifth of the width left after taking 180dp off the screen, and
        // height equals width, so tiles are square. Example: a 1080 px screen at 3x density loses
        // 540 px, giving (1080 - 540) / 5 = 108 px per side.
        layoutParams.width = (DeviceUtils.getScreenWidthFromContext(mContext) - DeviceUtils.dpToPx(mContext, 180)) / 5;
        layoutParams.height = layoutParams.width;
        imageView.setLayoutParams(layoutParams);
        helper.setText(R.id.item_title, item.getName());
        // A pic-less item whose name matches none of the shortcut titles still gets this listener,
        // but a tap on it does nothing.
        helper.getView(R.id.item_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Items with an image are categories; the others are fixed entries chosen by title
                if (!TextUtils.isEmpty(item.getPic())) {
                    // For categories the id field carries the category id and the name field
                    // the display name.
                    intent.setClass(mContext, CategoryDetail.class);
                    intent.putExtra("category_id", item.getId());
                    intent.putExtra("category_name", item.getName());
                    mContext.startActivity(intent);
                } else if (item.getName().equals("最新上架")) {
                    // The 最新上架 shortcut opens CategoryDetail for id "-1" named 全部 at page index 2.
                    // The 热门排行 shortcut below differs only in using index 1.
                    intent.setClass(mContext, CategoryDetail.class);
                    intent.putExtra("category_id", "-1");
                    intent.putExtra("category_name", "全部");
                    intent.putExtra("category_page_index", 2);
                    mContext.startActivity(intent);
                } else if (item.getName().equals("精选书单")) {
                    intent.setClass(mContext, BookSheetActivity.class);
                    mContext.startActivity(intent);
                } else if (item.getName().equals("我的书房")) {
                    // The signed-in check runs at tap time, not bind time, so a login made after
                    // the grid is drawn takes effect without a rebind. The user's bookId is sent
                    // as uid.
                    if (ShareApplication.currentUser == null)
                        showLoginDialog();
                    else {
                        intent.putExtra("uid", ShareApplication.currentUser.getBookId());
                        intent.setClass(mContext, MyShelfActivity.class);
                        mContext.startActivity(intent);
                    }
                } else if (item.getName().equals("扫码上架")) {
                    // The scan shortcut starts no activity; it hands control to the listener given
                    // to the constructor.
                    listener.onScan();
                } else if (item.getName().equals("热门排行")) {
                    intent.setClass(mContext, CategoryDetail.class);
                    intent.putExtra("category_id", "-1");
                    intent.putExtra("category_name", "全部");
                    intent.putExtra("category_page_index", 1);
                    mContext.startActivity(intent);
                }
            }
        });
    }

    /**
     * Host callback fired by the scan tile; it takes no arguments.
     */
    public interface ScanListener {
        void onScan();
    }
}
