/*
 * Keeps decoded bitmaps in an in-memory LRU cache, keyed by the MD5 string of the file path.
 * Capacity is counted in kilobytes because sizeOf reports each bitmap's size in KB. clearCache
 * separately deletes the app's internal or external on-disk cache folder.
 */
package com.galviro.backupmyphoto.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class BitmapCache {

    private LruCache<String, Bitmap> mMemoryCache;

    public BitmapCache() {
        int memoryCacheSize = C.getMemoryCacheSize();
        initCache(memoryCacheSize);
    }

    public BitmapCache(int memoryCacheSize) {
        this.initCache(memoryCacheSize);
    }

    private void initCache(int memoryCacheSize) {
        mMemoryCache = new LruCache<String, Bitmap>(memoryCacheSize) {

            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Size in KB: a 100x100 ARGB_8888 bitmap has 400 row bytes, so 400*100/1024 gives
                // 39. Integer division counts a bitmap under 1 KB as 0.
                return value.getRowBytes() * value.getHeight() / 1024;
            }
        };
    }

    public void addBitmapToCache(String filePath, Bitmap bitmap) {
        String key = EncryptHelper.getMD5String(filePath);

        // An existing entry for the same path is kept, not replaced.
        if (getBitmapFromCache(filePath) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromCache(String filePath) {
        String key = EncryptHelper.getMD5String(filePath);
        return mMemoryCache.get(key);
    }

    public static void clearCache(Context context, boolean isInternal) {
        if (isInternal) {
            C.deleteFile(context.getCacheDir());
        } else {
            C.deleteFile(context.getExternalCacheDir());
        }
    }
}
