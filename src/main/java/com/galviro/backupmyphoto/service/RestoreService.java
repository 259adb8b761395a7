/*
 * Restores backed-up photos as a foreground service. onStartCommand reads photo ids and album ids
 * from the intent and collects a PhotoModel for each matching backup record. A background task
 * then unzips each stored file, using the app serial as key, and hands the restored paths to the
 * media scanner. The shared fields mResultMax, mResultProgress and mResultDetails hold the
 * progress, which both sendResult overloads turn into the foreground notification and
 * ResultReceiver messages. A bound client gets the instance through ServiceBinder and calls
 * setResultReceiver to receive updates. The static running flag is set in onCreate and cleared
 * when the task ends or the service is destroyed.
 */
package com.galviro.backupmyphoto.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;

import com.galviro.backupmyphoto.MainActivity;
import com.galviro.backupmyphoto.R;
import com.galviro.backupmyphoto.util.C;
import com.galviro.backupmyphoto.util.DatabaseHelper;
import com.galviro.backupmyphoto.util.PreferenceHelper;
import com.galviro.backupmyphoto.util.ZipHelper;

import java.io.File;
import java.util.ArrayList;

public class RestoreService extends Service {

    public static final String TAG = "com.galviro.backupmyphoto.service.RestoreService";

    public static final String ARG_LS_LONG_PHOTO_IDS = "arg_ls_long_photo_ids";

    public static final String ARG_LS_LONG_ALBUM_IDS = "arg_ls_long_album_ids";

    public static final String RESULT_INT_MAX = "result_int_max";

    public static final String RESULT_INT_PROGRESS = "result_int_progress";

    public static final String RESULT_STR_DETAILS = "result_str_details";

    public static final int RESULT_CODE_RESTORE_PROCESSING = 201;

    public static final int RESULT_CODE_RESTORE_FINISHED = 202;

    public static final int RESULT_CODE_RESTORE_ERROR = 203;

    public static final int NOTIFICATION_ID_PROCESSING = 201;

    public static final int NOTIFICATION_ID_FINISHED = 202;

    public static final int NOTIFICATION_ID_ERROR = 203;

    /**
     * Returned to every client that binds, so each of them reaches this same service instance.
     */
    private IBinder mBinder = new ServiceBinder();

    private NotificationCompat.Builder mNBuilder;

    private NotificationManager mNManager;

    /**
     * Null until a bound client calls setResultReceiver, so updates sent before then reach only
     * the notification.
     */
    private ResultReceiver mRReceiver;

    /**
     * Rebuilt on each background run. A photo that arrives both by its own id and through one of
     * the listed albums is added twice, because nothing removes duplicates.
     */
    private ArrayList<PhotoModel> mPhotoModels;

    /**
     * Name of the photo being restored, which is shown as the progress detail. When it is null or
     * empty, sendResult shows the generic processing text.
     */
    private String mResultDetails;

    /**
     * Static, so isRunning reports on the service from anywhere in the app without a reference to
     * the instance.
     */
    private static boolean mIsRunning = false;

    /**
     * Starting at max 1 and progress 0 makes sendResult report processing rather than finished,
     * even before any photos are counted.
     */
    private int mResultMax = 1, mResultProgress = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Enters the foreground straight away with the processing notification, which opens
     * MainActivity when tapped. The same builder is reused for every later progress, finished and
     * error notification.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mIsRunning = true;

        mNBuilder = new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.processing_restore))
                .setOnlyAlertOnce(true)
                .setAutoCancel(false);

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(),
                0, intent, 0);

        mNBuilder.setContentIntent(pIntent);

        startForeground(NOTIFICATION_ID_PROCESSING, mNBuilder.build());
    }

    /**
     * When the system restarts the service with a null intent, it only stops itself. Otherwise,
     * all collecting and unzipping runs off the main thread in a one-shot AsyncTask.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent == null) {
            stopSelf();
        } else {
            // With neither id list there is nothing to restore, so an error result is sent, no
            // task starts and the service stops.
            if (intent.hasExtra(ARG_LS_LONG_PHOTO_IDS) || intent.hasExtra(ARG_LS_LONG_ALBUM_IDS)) {
                new AsyncTask<Intent, Void, Boolean>() {

                    @Override
                    protected Boolean doInBackground(Intent... params) {
                        Intent intent = params[0];

                        mPhotoModels = new ArrayList<PhotoModel>();

                        if (intent.hasExtra(ARG_LS_LONG_PHOTO_IDS)) {
                            long[] photoIds = intent.getLongArrayExtra(ARG_LS_LONG_PHOTO_IDS);
                            collectPhotos(photoIds);
                        }

                        if (intent.hasExtra(ARG_LS_LONG_ALBUM_IDS)) {
                            long[] albumIds = intent.getLongArrayExtra(ARG_LS_LONG_ALBUM_IDS);

                            for (long albumId : albumIds) {
                                collectPhotosInAlbum(albumId);
                            }
                        }

                        try {
                            // If no ids match any record, the count stays 0 and the exception
                            // below ends the run with an error result.
                            mResultMax = mPhotoModels.size();
                            ArrayList<String> pathsToScan = new ArrayList<String>();

                            if (mResultMax <= 0) {
                                throw new Exception("No photo found.");
                            }

                            ZipHelper zipHelper = new ZipHelper();

                            DatabaseHelper databaseHelper = new DatabaseHelper(
                                    getApplicationContext());
                            String serial = databaseHelper.getAppSerial();

                            if (serial == null) {
                                throw new Exception("Unable get serial.");
                            }

                            // Progress is published before each photo, so the receiver sees
                            // 0..max-1. For 3 photos it gets 0, 1 and 2, and never max, so the
                            // finished result comes only from onPostExecute.
                            for (int i = 0; i < mResultMax; i++) {
                                PhotoModel photo = mPhotoModels.get(i);
                                mResultDetails = photo.RealName;
                                mResultProgress = i;

                                // this is publish progress
                                sendResult();

                                File zipFile = new File(C
                                        .getBackupDataFolder(getApplicationContext()),
                                        photo.FakeName);

                                // A backup file that is missing on disk is skipped without error
                                // and is neither restored nor scanned.
                                if (zipFile.exists()) {
                                    boolean success = zipHelper.unzipFile(
                                            zipFile,
                                            photo.FilePath,
                                            photo.RealName,
                                            serial,
                                            true);

                                    if (!success) {
                                        throw new Exception(
                                                "Unzip file failed.");
                                    }

                                    // The scan path is built as export folder / album path / real
                                    // name, the place where the restored image is expected to
                                    // land.
                                    File exportFolder = new File(
                                            C.getExportFolder(), photo.FilePath);
                                    File imageFile = new File(exportFolder,
                                            photo.RealName);
                                    pathsToScan.add(imageFile.getAbsolutePath());
                                }
                            }

                            // Scan photo. The finished result is sent by onPostExecute.
                            MediaScannerConnection.scanFile(getApplicationContext(), pathsToScan
                                    .toArray(new String[pathsToScan.size()]), null, null);
                        } catch (Exception ex) {
                            // Any failure (no photos, no serial, a failed unzip) stops the loop at
                            // that photo. Photos already unzipped stay on disk but are not handed
                            // to the scanner.
                            C.log(ex);
                            return false;
                        }

                        return true;
                    }

                    @Override
                    protected void onProgressUpdate(Void... values) {
                        super.onProgressUpdate(values);
                        sendResult();
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);
                        // Sends the final result first and only then clears the running flag and
                        // stops the service, so the receiver gets the outcome while the service
                        // still exists.
                        if (result) {
                            sendResult(RESULT_CODE_RESTORE_FINISHED, null);
                        } else {
                            sendResult(RESULT_CODE_RESTORE_ERROR, null);
                        }
                        stopRunning();
                        stopSelf();
                    }

                    @Override
                    protected void onCancelled() {
                        super.onCancelled();
                        sendResult(RESULT_CODE_RESTORE_ERROR, null);
                        stopRunning();
                        stopSelf();
                    }
                }.execute(intent);
            } else {
                sendResult(RESULT_CODE_RESTORE_ERROR, null);
                stopSelf();
            }
        }

        // A restore cut short by the system is started again with its intent.
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * Builds one PhotoModel per id that the database helper returns a cursor for. Ids with no
     * cursor are skipped silently. The cursor is closed before the album path is looked up. A null
     * album column means a top-level photo, whose FilePath is the empty string, so it is restored
     * straight into the export folder.
     */
    private void collectPhotos(long[] photoIds) {
        DatabaseHelper databaseHelper = new DatabaseHelper(getApplicationContext());

        for (long photoId : photoIds) {
            Cursor backupCursor = databaseHelper.getBackupFileById(photoId);

            if (backupCursor != null) {
                PhotoModel photo = new PhotoModel();
                photo.FakeName = backupCursor.getString(DatabaseHelper.ColumnIndex.BACKUPFILE_FILE_NAME_FAKE);
                photo.RealName = backupCursor.getString(DatabaseHelper.ColumnIndex.BACKUPFILE_FILE_NAME_REAL);

                long albumId = C.ALBUM_ID_TOP_LEVEL;

                if (!backupCursor.isNull(DatabaseHelper.ColumnIndex.BACKUPFILE_ALBUM_ID)) {
                    albumId = backupCursor.getLong(DatabaseHelper.ColumnIndex.BACKUPFILE_ALBUM_ID);
                }

                backupCursor.close();

                if (albumId != C.ALBUM_ID_TOP_LEVEL) {
                    photo.FilePath = databaseHelper.getAlbumFullPath(albumId);
                } else {
                    photo.FilePath = "";
                }

                mPhotoModels.add(photo);
            }
        }
    }

    /**
     * Adds every photo of the album, each carrying the album's full path, and then walks the child
     * albums depth-first. The do-while loops read the current row before moving, so they rely on
     * the helper returning cursors already placed on their first row.
     */
    private void collectPhotosInAlbum(long albumId) {
        DatabaseHelper databaseHelper = new DatabaseHelper(getApplicationContext());
        String albumPath = databaseHelper.getAlbumFullPath(albumId);

        // Get photo
        Cursor backupCursor = databaseHelper.getBackupFilesByAlbumId(albumId);

        if (backupCursor != null) {
            do {
                PhotoModel photo = new PhotoModel();
                photo.FakeName = backupCursor.getString(DatabaseHelper.ColumnIndex.BACKUPFILE_FILE_NAME_FAKE);
                photo.RealName = backupCursor.getString(DatabaseHelper.ColumnIndex.BACKUPFILE_FILE_NAME_REAL);
                photo.FilePath = albumPath;

                mPhotoModels.add(photo);
            } while (backupCursor.moveToNext());

            backupCursor.close();
        }

        // Get album
        backupCursor = databaseHelper.getAlbumByParentId(albumId);

        if (backupCursor != null) {
            // Child ids are copied out and the cursor is closed before recursing, so no cursor of
            // this level stays open while the nested albums are read.
            ArrayList<Long> albumIds = new ArrayList<>();

            do {
                albumIds.add(backupCursor.getLong(DatabaseHelper.ColumnIndex.ALBUM_ID));
            } while (backupCursor.moveToNext());

            backupCursor.close();

            for (Long id : albumIds) {
                collectPhotosInAlbum(id);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopRunning();
    }

    /**
     * Reflects the static flag, which stays true from onCreate until the task finishes, is
     * cancelled or the service is destroyed.
     */
    public static boolean isRunning() {
        return mIsRunning;
    }

    public static void stopRunning() {
        mIsRunning = false;
    }

    /**
     * Sends the current state right away, so a client that binds in the middle of a restore sees
     * its progress at once.
     */
    public void setResultReceiver(ResultReceiver resultReceiver) {
        this.mRReceiver = resultReceiver;

        sendResult();
    }

    /**
     * Once progress reaches max, it routes to the final-result overload instead of sending
     * progress.
     */
    private void sendResult() {
        if (mResultProgress >= mResultMax) {
            sendResult(RESULT_CODE_RESTORE_FINISHED, null);
        } else {
            if (mRReceiver != null) {
                Bundle data = new Bundle();

                data.putString(RESULT_STR_DETAILS,
                        (mResultDetails != null && mResultDetails.length() > 0)
                                ? mResultDetails : getString(R.string.processing));
                data.putInt(RESULT_INT_MAX, mResultMax);
                data.putInt(RESULT_INT_PROGRESS, mResultProgress);
                mRReceiver.send(RESULT_CODE_RESTORE_PROCESSING, data);
            }
            // Re-posting the foreground notification with the new progress updates the bar in
            // place, because the id stays NOTIFICATION_ID_PROCESSING.
            startForeground(
                    NOTIFICATION_ID_PROCESSING,
                    mNBuilder.setProgress(
                            mResultMax,
                            mResultProgress,
                            false)
                            .build());
        }
    }

    /**
     * Delivers a final result. With the after-restore notification preference on, only a finished
     * code with max above 0 counts as success. Any other code is rewritten to an error code, and
     * that error code is also what the receiver gets. With the preference off, the code passes
     * through unchanged.
     */
    private void sendResult(int resultCode, Bundle resultData) {
        PreferenceHelper prefHelper = new PreferenceHelper(getApplicationContext());

        if (prefHelper.showNotificationAfterRestore()) {

            mNBuilder
                    .setProgress(0, 0, false)
                    .setOngoing(false)
                    .setAutoCancel(true);

            int notificationIdToUse;

            if (resultCode == RESULT_CODE_RESTORE_FINISHED && mResultMax > 0) {
                notificationIdToUse = NOTIFICATION_ID_FINISHED;
                mNBuilder.setContentText(getString(R.string.Restore_completed));
            } else {
                notificationIdToUse = NOTIFICATION_ID_ERROR;
                resultCode = RESULT_CODE_RESTORE_ERROR;
                mNBuilder.setContentText(getString(R.string.Restore_failed));
            }

            mNManager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);

            // Both earlier result notifications are cleared, so only the latest outcome stays
            // visible.
            mNManager.cancel(NOTIFICATION_ID_FINISHED);
            mNManager.cancel(NOTIFICATION_ID_ERROR);
            mNManager.notify(notificationIdToUse, mNBuilder.build());
        }

        if (mRReceiver != null) {
            mRReceiver.send(resultCode, resultData);
        }

        // Removes the processing notification. A result notification posted under a different id
        // stays.
        stopForeground(true);
    }

    /**
     * Lets a bound client reach the service instance, for example to call setResultReceiver.
     */
    public class ServiceBinder extends Binder {

        public RestoreService getInstance() {
            return RestoreService.this;
        }
    }

    private class PhotoModel {

        public String FakeName;

        public String RealName;

        public String FilePath;
    }
}
