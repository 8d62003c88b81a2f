/*
 * Holds decoded bitmaps in memory under string keys in an android.util.LruCache. The cache's limit
 * is counted in bytes, and the least recently used entries are dropped once the total passes it.
 * Empty keys are ignored for both lookup and store.
 */
package com.app.huibo.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.LruCache;

import com.app.huibo.model.AppContextHolder;

public class BitmapCache {
    private static final String TAG = "com.app.huibo.utils.s";
    private LruCache<String, Bitmap> bitmapCache;

    public BitmapCache() {
        ActivityManager am = (ActivityManager) AppContextHolder.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Integer division of the app's heap class in megabytes. A memory class of 96 gives 8, so
        // the cache holds up to 8 * 1024 * 1024 = 8,388,608 bytes.
        int cacheSize = am.getMemoryClass() / 12;

        bitmapCache = new LruCache<String, Bitmap>(cacheSize * 1024 * 1024) {
            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                onEntryRemoved(evicted, key, oldValue, newValue);
            }

            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Entry sizes must use the same unit as the limit above, so each bitmap counts its
                // byte count. For example, a 100x100 ARGB_8888 bitmap adds 40,000.
                return bitmapSize(key, value);
            }

            protected int bitmapSize(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }

            protected void onEntryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
            }
        };
    }

    public Bitmap getBitmap(String url) {
        if (!TextUtils.isEmpty(url)) {
            return bitmapCache.get(url);
        }
        return null;
    }

    public void putBitmap(String key, Bitmap bitmap) {
        if (!TextUtils.isEmpty(key) && bitmap != null) {
            bitmapCache.remove(key);
            bitmapCache.put(key, bitmap);
        }
    }
}
