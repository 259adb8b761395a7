package com.galviro.backupmyphoto.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

/**
 * Placeholder that marks which worker owns an ImageView. The weak reference lets a finished or
 * dropped worker be collected.
 */
public class AsyncBitmapDrawable extends BitmapDrawable {

    private final WeakReference<BitmapWorker> mBitmapWorkerTaskRef;

    public AsyncBitmapDrawable(Resources res, Bitmap bitmap, BitmapWorker bitmapWorkerTask) {
        super(res, bitmap);
        mBitmapWorkerTaskRef = new WeakReference<BitmapWorker>(bitmapWorkerTask);
    }

    // Returns the worker loading the bitmap for this drawable, or null if it is gone.
    public BitmapWorker getBitmapWorkerTask() {
        return mBitmapWorkerTaskRef.get();
    }
}
