/*
 * Caches a loader's last result and gives the background load a cancel flag to read. deliverResult
 * stores each result, onStartLoading replays it and reloads only when needed, and cancelLoad,
 * onStopLoading and onReset all raise the flag that each new background run clears.
 */
package com.galviro.backupmyphoto.base;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loader that keeps its result and delivers it again on start. loadInBackground can poll
 * isCancelled() to stop early once the load is cancelled, stopped or reset.
 */
public abstract class BaseAsyncTaskLoader<D> extends AsyncTaskLoader<D> {

    private D mData;
    /**
     * Volatile because cancelLoad sets it on the calling thread while the worker thread reads it
     * through isCancelled.
     */
    private volatile boolean mIsCancelled = false;

    public BaseAsyncTaskLoader(Context context) {
        super(context);
    }

    public boolean isCancelled() {
        return mIsCancelled;
    }

    @Override
    public boolean cancelLoad() {
        mIsCancelled = true;
        return super.cancelLoad();
    }

    @Override
    protected D onLoadInBackground() {
        // A new load starts uncancelled; forceLoad cancels the previous one before it starts.
        mIsCancelled = false;
        return super.onLoadInBackground();
    }

    @Override
    public void deliverResult(D data) {
        // After reset the result is dropped, so a load that finishes late cannot refill the cache
        // that onReset cleared.
        if (isReset()) {
            return;
        }

        mData = data;

        // A stopped loader keeps the result without delivering it, and the next onStartLoading
        // replays it.
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mData != null) {
            deliverResult(mData);
        }

        // For example, the first start finds no cache and loads, while a restart with a cache and
        // no content change only delivers again.
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Cancels any running load before the cache is cleared.
        onStopLoading();
        mData = null;
    }
}
