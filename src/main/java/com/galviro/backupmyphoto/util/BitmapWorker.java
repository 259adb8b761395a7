/*
 * Loads thumbnails into ImageViews on background threads, keeping a JPEG thumbnail cache on disk
 * under the MD5 name of each source path. The instance that calls loadBitmap acts as a template
 * holding the context, cache folder, listener and error bitmap. Each call creates a fresh task and
 * gives the view an AsyncBitmapDrawable that weakly points back to it. A later call for the same
 * view finds that task through the drawable, then either cancels it or, if it is already loading
 * the same path, leaves it running. Backup files are first unzipped with the app serial into a
 * temp folder before decoding.
 */
package com.galviro.backupmyphoto.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.galviro.backupmyphoto.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

public class BitmapWorker extends AsyncTask<String, Void, Bitmap> {

    private final WeakReference<ImageView> mImageViewRef;

    private Bitmap mErrorBitmap;

    private String mCacheFolderPath, mFilePath;

    private Context mContext;

    private int mGridItemPosition;

    private int mWidth, mHeight;

    private OnBitmapLoadedListener mOnBitmapLoadedListener = null;

    /**
     * mIsBackupFile chooses the unzip path. mIsInit is true when the bitmap was freshly decoded
     * rather than read from the thumbnail cache, and only then does onPostExecute fade it in.
     */
    private boolean mIsBackupFile, mIsInit;

    public BitmapWorker(Context context, ImageView imageView, String cacheFolderPath) {
        mContext = context;
        mCacheFolderPath = cacheFolderPath;
        mImageViewRef = new WeakReference<ImageView>(imageView);
    }

    public BitmapWorker(Context context, ImageView imageView, String cacheFolderPath,
                        String internalTmpFolderPath) {
        mContext = context;
        mCacheFolderPath = cacheFolderPath;
        mImageViewRef = new WeakReference<ImageView>(imageView);
    }

    // Decode image in background
    @Override
    protected Bitmap doInBackground(String... params) {
        try {
            mFilePath = params[0];
            File thumbFolder = null;

            // With no cache folder, or one that cannot be created, the bitmap is decoded straight
            // from the source path and nothing is cached.
            if (!C.isEmptyString(mCacheFolderPath)) {
                thumbFolder = new File(mCacheFolderPath);

                if (!thumbFolder.exists()) {
                    if (!thumbFolder.mkdirs()) {
                        thumbFolder = null;
                    }
                }
            }

            Bitmap bitmap;

            if (thumbFolder != null) {
                String fileName = EncryptHelper.getMD5String(mFilePath);
                File thumbFile = new File(thumbFolder, fileName);

                // A cached thumbnail is decoded at the requested size, and the source file is not
                // touched.
                if (thumbFile.exists()) {
                    bitmap = BitmapHelper.getThumbnailBitmap(thumbFile.getAbsolutePath(),
                            mWidth, mHeight);
                    mIsInit = false;
                } else {
                    File fileTmp = null;

                    if (mIsBackupFile) {
                        DatabaseHelper databaseHelper = new DatabaseHelper(mContext);
                        String key = databaseHelper.getAppSerial();

                        File tmpFolder = C.getCacheFolder(mContext, true, C.CACHE_FOLDER_TMP);

                        // The backup is unzipped under the path's MD5 name into the temp folder,
                        // so the decoded temp file and the cached thumbnail share one name.
                        ZipHelper.newInstance().unzipFile(new File(getFilePath()), tmpFolder,
                                fileName, key, false);

                        fileTmp = new File(tmpFolder, fileName);
                        bitmap = BitmapHelper.getThumbnailBitmap(fileTmp.getAbsolutePath(),
                                mWidth, mHeight);
                    } else {
                        bitmap = BitmapHelper.getThumbnailBitmap(mFilePath, mWidth, mHeight);
                    }

                    // Write bitmap to cache folder
                    if (bitmap != null) {
                        FileOutputStream fos = null;

                        try {
                            fos = new FileOutputStream(thumbFile);
                            // Errors while writing the cache file are logged only. The decoded
                            // bitmap is still returned to the view.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, C.SIZE_COMPRESSED_BITMAP, fos);
                        } catch (Exception ex) {
                            C.log(ex);
                        } finally {
                            try {
                                if (fos != null) {
                                    fos.close();
                                }
                            } catch (Exception ex) {
                                C.log(ex);
                            }
                        }
                    }

                    // The unzipped temp copy is removed once the thumbnail is cached, whether or
                    // not decoding worked.
                    if (fileTmp != null) {
                        fileTmp.delete();
                    }

                    mIsInit = true;
                }
            } else {
                bitmap = BitmapHelper.getThumbnailBitmap(mFilePath, mWidth, mHeight);
                mIsInit = true;
            }

            return bitmap;
        } catch (Exception ex) {
            C.log(ex);
        }

        return null;
    }

    // Once complete, see if ImageView is still around and set bitmap
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        // Nothing to do if this task was cancelled
        if (isCancelled() || mImageViewRef == null) {
            return;
        }

        // Views are recycled in grids, so the bitmap is set only if the view's drawable still
        // points to this task. A result for a view now showing another path is dropped.
        ImageView imageView = mImageViewRef.get();
        BitmapWorker bitmapWorkTask = getBitmapWorkerTask(imageView);

        // Make sure our task is still associated with this ImageView
        if ((this == bitmapWorkTask) && (imageView != null)) {
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                // A null bitmap with no error bitmap leaves the empty placeholder drawable in
                // place.
                if (getErrorBitmap() != null) {
                    imageView.setScaleType(ImageView.ScaleType.CENTER);
                    imageView.setImageBitmap(getErrorBitmap());
                }
            }

            if (getOnBitmapLoadedListener() != null) {
                // Listener exceptions are logged and do not stop the fade-in below.
                try {
                    getOnBitmapLoadedListener().onBitmapLoaded(mGridItemPosition,
                            getFilePath(), bitmap);
                } catch (Exception ex) {
                    C.log(ex);
                }
            }

            if (mIsInit) {
                Animation fadeIn = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
                imageView.startAnimation(fadeIn);
            }
        }
    }

    public void setErrorBitmap(Bitmap errorBitmap) {
        this.mErrorBitmap = errorBitmap;
    }

    public Bitmap getErrorBitmap() {
        return this.mErrorBitmap;
    }

    /**
     * Square size. The single size is passed as both height and width.
     */
    public void loadBitmap(
            Resources res,
            int gridItemModelPosition,
            ImageView imageView,
            String filePath,
            int bitmapSize) {
        loadBitmap(res, gridItemModelPosition, imageView, false, filePath, bitmapSize, bitmapSize);
    }

    /**
     * The argument order is height then width.
     */
    public void loadBitmap(
            Resources res,
            int gridItemModelPosition,
            ImageView imageView,
            String filePath,
            int bitmapHeight,
            int bitmapWidth) {
        loadBitmap(res, gridItemModelPosition, imageView, false, filePath,
                bitmapHeight, bitmapWidth);
    }

    public void loadBitmap(
            Resources res,
            int gridItemModelPosition,
            ImageView imageView,
            boolean isBackupFile,
            String filePath,
            int bitmapSize) {
        loadBitmap(res, gridItemModelPosition, imageView, isBackupFile, filePath,
                bitmapSize, bitmapSize);
    }

    /**
     * Does nothing if the view already has a task for this path. Otherwise the new task copies the
     * listener and error bitmap from this instance and gets its settings before execute. The
     * placeholder drawable is set first so the view is linked to the task before it runs.
     */
    public void loadBitmap(Resources res, int gridItemModelPosition, ImageView imageView,
                           boolean isBackupFile, String filePath, int bitmapHeight, int bitmapWidth) {
        if (cancelPotentialWorkerTask(imageView, filePath)) {
            final BitmapWorker task = new BitmapWorker(mContext, imageView, mCacheFolderPath);
            final AsyncBitmapDrawable downloadedDrawable = new AsyncBitmapDrawable(res, null, task);

            task.mIsBackupFile = isBackupFile;
            task.mGridItemPosition = gridItemModelPosition;
            task.mHeight = bitmapHeight;
            task.mWidth = bitmapWidth;
            task.setOnBitmapLoadedListener(getOnBitmapLoadedListener());
            task.setErrorBitmap(getErrorBitmap());

            imageView.setImageDrawable(downloadedDrawable);
            task.execute(filePath);
        }
    }

    /**
     * Returns true when a new load should start. mFilePath is set only inside doInBackground, so a
     * task still queued reports an empty path and is cancelled even if it targets the same file.
     */
    public boolean cancelPotentialWorkerTask(ImageView imageView, String filePath) {
        boolean retVal = true;
        BitmapWorker bitmapTask = getBitmapWorkerTask(imageView);

        if (bitmapTask != null) {
            final String bitmapFilePath = bitmapTask.getFilePath();

            if (C.isEmptyString(bitmapFilePath) || !bitmapFilePath.equals(filePath)) {
                bitmapTask.cancel(true);
            } else {
                // The same file is already being processed
                retVal = false;
            }
        }

        return retVal;
    }

    /**
     * Returns null when the view is null, holds some other drawable, or its task has already been
     * garbage-collected.
     */
    private BitmapWorker getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();

            if (drawable instanceof AsyncBitmapDrawable) {
                AsyncBitmapDrawable downloadedDrawable = (AsyncBitmapDrawable) drawable;
                return downloadedDrawable.getBitmapWorkerTask();
            }
        }

        return null;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setOnBitmapLoadedListener(OnBitmapLoadedListener onBitmapLoadedListener) {
        this.mOnBitmapLoadedListener = onBitmapLoadedListener;
    }

    public OnBitmapLoadedListener getOnBitmapLoadedListener() {
        return this.mOnBitmapLoadedListener;
    }

    /**
     * Called on the main thread from onPostExecute with the grid position, the source path and the
     * bitmap, which may be null.
     */
    public interface OnBitmapLoadedListener {

        void onBitmapLoaded(int gridItemModelPosition, String filePath, Bitmap bitmap);
    }
}
