/*
 * Keeps one process-wide LRU map from key to Bitmap, capped by total pixel bytes, so the least
 * recently used bitmaps are dropped once the cap is passed.
 */
package com.share.book.easechat.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Decoded chat thumbnails in memory, by path, up to an eighth of the heap.
 */
public class ImageCache {

    private static final ImageCache instance = new ImageCache();

    /**
     * maxMemory() is in bytes, so a 256 MB heap gives a cap of 33554432 bytes, and sizeOf must
     * report bytes to match.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // Row stride times height. For example, a 100x100 ARGB_8888 bitmap counts as about 400
            // x 100 = 40000 bytes.
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
    };

    private ImageCache() {
    }

    public static ImageCache getInstance() {
        return instance;
    }

    public Bitmap get(String key) {
        return cache.get(key);
    }

    public void put(String key, Bitmap bitmap) {
        cache.put(key, bitmap);
    }
}
