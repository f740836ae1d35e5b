/*
 * Keeps bitmaps in memory for Volley's ImageLoader under the key it passes, and LruCache drops the
 * least recently used ones once their summed size passes the budget.
 */
package com.tordevio.sdk.util;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Volley image cache in memory, bounded to an eighth of the heap.
 */
public class MemoryImageCache implements ImageLoader.ImageCache {
    private final LruCache<String, Bitmap> mCache;

    public MemoryImageCache() {
        // The budget is in kilobytes, the same unit sizeOf answers in; a 256 MB heap gives
        // 268435456 / 1024 / 8 = 32768.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mCache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount() / 1024;
            }
        };
    }

    @Override
    public Bitmap getBitmap(String url) {
        return mCache.get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        mCache.put(url, bitmap);
    }
}
