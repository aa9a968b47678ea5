/*
 * Configures Glide's caches and decode format: a memory cache and bitmap pool at 1.2 times the
 * sizes MemorySizeCalculator derives for the device, a 100 MB disk cache in internal storage, and
 * ARGB_8888 decoding.
 */
package com.share.book.utils;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    /**
     * No components are registered; only applyOptions changes Glide.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // 定义缓存大小和位置
        MemorySizeCalculator calculator = new MemorySizeCalculator(context);
        int defaultMemoryCacheSize = calculator.getMemoryCacheSize();
        int defaultBitmapPoolSize = calculator.getBitmapPoolSize();
        double MEMORY_CACHE_TARGET = 1.2;
        // The int casts drop fractions: a 20,000,000-byte default becomes 24,000,000 bytes.
        int customMemoryCacheSize = (int)(defaultMemoryCacheSize * MEMORY_CACHE_TARGET);
        int customBitmapPoolSize = (int)(defaultBitmapPoolSize * MEMORY_CACHE_TARGET);
        builder.setMemoryCache(new LruResourceCache(customMemoryCacheSize));
        builder.setBitmapPool(new LruBitmapPool(customBitmapPoolSize));
        // 磁盘缓存 100MB
        builder.setDiskCache(new com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory(context, 100 * 1024 * 1024));
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

}
