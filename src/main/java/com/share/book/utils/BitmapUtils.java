/*
 * Decodes image files at a reduced sample size, rescales bitmaps, writes size-capped JPEGs to a
 * temp folder and picks a dominant color. decodeSampledBitmap reads only the image bounds first,
 * then computeSampleSize turns those bounds into a raw ratio and calculateInSampleSize rounds it
 * before the real decode. saveBitmapToTemp relies on FileUtils.getOfflineDataDir to create its
 * folder.
 */
package com.share.book.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.support.v7.graphics.Palette;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class BitmapUtils {
    public static int calculateInSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        int initialSize = computeSampleSize(options, minSideLength, maxNumOfPixels);
        int roundedSize;
        // Ratios up to 8 round up to a power of two, larger ones up to a multiple of 8: 5 gives 8,
        // and 11 gives (11 + 7) / 8 * 8 = 16.
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }
        return roundedSize;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // 计算缩放比例
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        // Each axis is scaled on its own, so the aspect ratio changes unless newWidth/newHeight
        // matches width/height.
        matrix.postScale(scaleWidth, scaleHeight);
        // 得到新的图片
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    public static Bitmap decodeSampledBitmap(String pathName, int reqWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight, which
        // computeSampleSize needs; the flag must be cleared before the real decode or no pixels
        // come back.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options); // 加载资源获得宽高

        options.inJustDecodeBounds = false;

        int MIN_PIXEL_NUM = 1280 * 720; // 图片最小像素值
        // The pixel budget is the larger of reqWidth and 921,600; a 4000x3000 image gives
        // ceil(sqrt(12,000,000 / 921,600)) = 4, which stays 4 after rounding.
        int targetPixelNum = reqWidth < MIN_PIXEL_NUM ? MIN_PIXEL_NUM : reqWidth;
        options.inSampleSize = calculateInSampleSize(options, -1, targetPixelNum); // 解析比例
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPurgeable = true;
        options.inInputShareable = true;

        Bitmap b = null;
        try {
            b = BitmapFactory.decodeFile(pathName, options); // 创建符合解析比例的bitmap
        } catch (Exception e) {
            e.printStackTrace();
        }
        return b;
    }

    public static String saveBitmapToTemp(Bitmap bitmap) {

        long now = System.currentTimeMillis();
        now = now / 1000;
        String dataDir = FileUtils.getOfflineDataDir("/temp/");
        if (dataDir == null) {
            return null;
        }
        // Names use seconds since the epoch, so two saves in the same second write to the same
        // .jpg path.
        File imgFile = new File(dataDir, Long.valueOf(now).toString());
        if (imgFile.exists()) {
            imgFile.delete();
        }
        File file = new File(FileUtils.getOfflineDataDir("/temp/"),
                Long.valueOf(now).toString() + ".jpg");
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();

            int quality = 99;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
            byte[] buffer = os.toByteArray();
            // Re-encodes at 5 points lower quality each pass until the JPEG is at most 600 KB
            // (614,400 bytes).
            while (buffer.length > 1024 * 600) {
                os.reset();
                quality -= 5; // 每次减少5
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
                buffer = os.toByteArray();
            }
            os.flush();
            os.close();

            FileOutputStream fos = new FileOutputStream(file);
            fos.write(buffer);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return file.getAbsolutePath();
    }

    public static int getDominantColor(final Bitmap bitmap) {
        int color = 0;
        Palette palette = Palette.generate(bitmap, 24);
        // Returns 0 when Palette.generate or getDominantSwatch() gives null.
        if (palette == null || palette.getDominantSwatch() == null)
            return color;
        color = palette.getDominantColor(0);
        return color;
    }

    private static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;

        // lowerBound is the smallest ratio that keeps w*h/ratio² within maxNumOfPixels; upperBound
        // is the largest ratio that keeps both sides at least minSideLength; -1 turns either check
        // off.
        int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));

        if (upperBound < lowerBound) {
            // return the larger one when there is no overlapping zone.
            return lowerBound;
        }

        if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
            return 1;
        } else if (minSideLength == -1) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }
}
