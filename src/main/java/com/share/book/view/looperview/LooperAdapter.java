/*
 * Builds an ImageView for each page from the banner list, loads its picture through ImageLoader
 * and gives it a click listener that turns the banner's type into an Intent. The list reference is
 * kept as it was given, so getCount follows the list's current size.
 */
package com.share.book.view.looperview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.share.book.activity.BookDetail;
import com.share.book.activity.BookSheetDetailActivity;
import com.share.book.activity.WebPageActivity;
import com.share.book.utils.ImageLoader;

import java.util.List;

/**
 * The home page banners, a picture a page; a tap acts on the banner's type as the splash ad does:
 * 2 web page, 3 browser, 4 book detail, 5 book sheet.
 */
public class LooperAdapter extends PagerAdapter {
    private final List<Banner> banners;

    public LooperAdapter(Context context, List<Banner> banners) {
        this.banners = banners;
    }

    @Override
    public int getCount() {
        return banners.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final Banner banner = banners.get(position);
        final Context context = container.getContext();
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ImageLoader.loadImage(context, banner.getPic(), imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Types are compared as strings. Calling equals on the literal also copes with a
                // null type, which falls through to the last branch.
                if ("2".equals(banner.getType())) {
                    intent.setClass(context, WebPageActivity.class).putExtra("url", banner.getUrl());
                } else if ("3".equals(banner.getType())) {
                    // Replaces the built intent with a VIEW intent for the url, so the system
                    // picks the app that handles it.
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(banner.getUrl()));
                } else if ("4".equals(banner.getType())) {
                    intent.setClass(context, BookDetail.class).putExtra("bookId", banner.getUrl());
                } else if ("5".equals(banner.getType())) {
                    intent.setClass(context, BookSheetDetailActivity.class).putExtra("sheet_id", banner.getUrl());
                } else {
                    // An unknown or missing type leaves the tap without effect.
                    return;
                }
                context.startActivity(intent);
            }
        });
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same view that instantiateItem added to the container.
        container.removeView((View) object);
    }
}
