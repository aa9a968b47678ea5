/*
 * Loads images through Glide in three ways: into an ImageView with a placeholder and fitted to the
 * view, as a bitmap handed to a caller's target, or as a bitmap that caches only the source data.
 * Request exceptions are caught and, except in loadImageTarget, discarded silently.
 */
package com.share.book.utils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.share.book.R;

public class ImageLoader {
    public static void loadImage(Context context, String uri, ImageView imageView) {
        try {
            // DiskCacheStrategy.ALL caches both the downloaded source and the resized result;
            // dontAnimate drops the fade from placeholder to image.
            Glide.with(context).load(uri).placeholder(R.mipmap.item_default).diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter().dontAnimate().into(imageView);
        } catch (Exception e) {

        }

    }


    public static void loadImageTarget(Context context, String uri, SimpleTarget target) {
        try {
            Glide.with(context).load(uri).asBitmap().fitCenter().into(target);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadImageSourceCache(Context context, String uri, ImageView imageView) {
        try {
            Glide.with(context).load(uri).asBitmap().placeholder(R.mipmap.item_default).diskCacheStrategy(DiskCacheStrategy.SOURCE).dontAnimate().into(imageView);
        } catch (Exception e) {

        }
    }
}
