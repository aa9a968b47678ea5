/*
 * Static helpers for chat images: one derives a thumbnail file path, the other decodes a file
 * reduced by a power of two.
 */
package com.share.book.easechat.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.hyphenate.util.PathUtil;

import java.io.File;

/**
 * Thumbnail paths and scaled decoding for chat images.
 */
public class ImageUtils {

    /**
     * The thumbnail of an image is "th" + its file name in the chat image folder.
     */
    public static String getThumbnailImagePath(String localPath) {
        // Only the file name of localPath is used, so "/a/b/photo.jpg" maps to "thphoto.jpg"
        // inside the SDK's image folder.
        return new File(PathUtil.getInstance().getImagePath(), "th" + new File(localPath).getName()).getAbsolutePath();
    }

    /**
     * Decodes the file at the largest power-of-two reduction that is still at least width x height.
     */
    public static Bitmap decodeScaleImage(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // For example, a 4000x3000 file asked for at 200x200 goes 1, 2, 4, 8 and stops at 8
        // because 3000/16 = 187 < 200, so the result is 500x375.
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
