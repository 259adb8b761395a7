/*
 * Runs a foreground service that zips each requested file into the backup folder, records it in
 * the database and can delete the source, all inside one AsyncTask started from onStartCommand.
 * onCreate marks the service as running and posts the processing notification. The task writes the
 * progress fields on its worker thread, and publishProgress makes sendResult() report them on the
 * main thread to a ResultReceiver and to the notification. A bound client gets the instance
 * through ServiceBinder and calls setResultReceiver, which immediately replays the current
 * progress. The task's end, or a start without paths, sends one final code, clears the running
 * flag and stops the service.
 */
package com.galviro.backupmyphoto.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;

import com.galviro.backupmyphoto.MainActivity;
import com.galviro.backupmyphoto.R;
import com.galviro.backupmyphoto.util.C;
import com.galviro.backupmyphoto.util.DatabaseHelper;
import com.galviro.backupmyphoto.util.EncryptHelper;
import com.galviro.backupmyphoto.util.PreferenceHelper;
import com.galviro.backupmyphoto.util.ZipHelper;

import java.io.File;
import java.util.Date;

public class BackupService extends Service {

	public static final String TAG = "com.galviro.backupmyphoto.service.BackupService";

	public static final String ARG_AR_STR_FILE_PATHS = "arg_ar_str_file_paths";
	public static final String ARG_BOOL_DELETE_SOURCE = "arg_bool_delete_source";

	/**
	 * These are the keys of the Bundle sent with RESULT_CODE_BACKUP_PROCESSING.
	 */
	public static final String RESULT_INT_MAX = "result_int_max";
	public static final String RESULT_INT_PROGRESS = "result_int_progress";
	public static final String RESULT_STR_DETAILS = "result_str_details";

	/**
	 * These result codes go to the ResultReceiver; the notification ids below share the same
	 * numbers but are separate values.
	 */
	public static final int RESULT_CODE_BACKUP_PROCESSING = 101;
	public static final int RESULT_CODE_BACKUP_FINISHED = 102;
	public static final int RESULT_CODE_BACKUP_ERROR = 103;

	public static final int NOTIFICATION_ID_PROCESSING = 101;
	public static final int NOTIFICATION_ID_FINISHED = 102;
	public static final int NOTIFICATION_ID_ERROR = 103;

	/**
	 * Static so callers can check it without binding. It is set in onCreate and cleared when the
	 * task ends or is cancelled, or when a start brings nothing to back up.
	 */
	private static boolean mIsRunning = false;

	/**
	 * This is set only through setResultReceiver; while it is null, results still update
	 * notifications but reach no client.
	 */
	private ResultReceiver mRReceiver;
	private IBinder mBinder = new ServiceBinder();

	private String mResultDetails;
	/**
	 * Starts at 1 so that, before a task sets it, sendResult() sees progress 0 below max and
	 * reports processing rather than finished.
	 */
	private int mResultMax = 1;
	private int mResultProgress = 0;
	private boolean mDeleteSourceAfterBackup = false;

	private NotificationCompat.Builder mNBuilder;
	private NotificationManager mNManager;

	@Override
	public IBinder onBind(Intent intent) { return mBinder; }

	@Override
	public void onCreate() {
		super.onCreate();

		mIsRunning = true;

		mNBuilder = new NotificationCompat.Builder(getApplicationContext())
				.setSmallIcon(R.drawable.ic_stat_notification)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.processing_backup))
				.setOnlyAlertOnce(true).setAutoCancel(false);

		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		// When the notification is tapped, CLEAR_TOP brings an existing MainActivity forward and
		// removes any activities above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
		mNBuilder.setContentIntent(pIntent);

		// Run this service in the foreground
		startForeground(NOTIFICATION_ID_PROCESSING, mNBuilder.build());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart delivers a null intent with no paths to resume, so the service just
		// stops, and is no longer counted as running.
		if (intent == null) {
			stopRunning();
			stopSelf();
		}
		else if (intent.hasExtra(ARG_AR_STR_FILE_PATHS)) {
			// Read before the task starts; doInBackground checks this field for every file.
			mDeleteSourceAfterBackup = intent.getBooleanExtra(ARG_BOOL_DELETE_SOURCE, false);

			new AsyncTask<String, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(String... filePaths) {
					// Progress is reported as files done out of this count.
					mResultMax = filePaths.length;

					try {
						String destFolderPath = C.getBackupDataFolder(getApplicationContext()).
								getAbsolutePath();

						ZipHelper zipHelper = new ZipHelper();
						DatabaseHelper databaseHelper = new DatabaseHelper(
								getApplicationContext());

						String zipFileName;
						// The serial is created once if it is missing, then passed to every
						// zipFile call.
						String serial = databaseHelper.getAppSerial();
						if (serial == null) {
							if (!databaseHelper.initAppSerial())
								throw new Exception("Unable to init and get serial.");
							serial = databaseHelper.getAppSerial();
						}

						File file;
						File destFile;
						// Any exception below ends the loop. Files already zipped stay recorded,
						// the remaining files are skipped, and the task returns false.
						for (int i = 0; i < mResultMax; i++) {
							file = new File(filePaths[i]);

							if (!file.exists())
								throw new Exception("File not found.");
							else
								mResultDetails = file.getName();

							// Update progress
							mResultProgress = i;
							// Progress is i, the count of files finished before this one, so three
							// files report 0, 1 and 2 of 3; the finished state comes only from
							// onPostExecute.
							publishProgress();

							// Zip file. The index keeps the names of files zipped within the
							// same millisecond apart.
							zipFileName = EncryptHelper.getMD5String(String.valueOf(
									new Date().getTime()) + i);
							destFile = new File(destFolderPath + File.separator + zipFileName);

							// The database record is added only after the archive is written, and
							// a failed insert is treated like a failed zip.
							if (zipHelper.zipFile(file, destFile, serial)) {
								// Update database
								if (!databaseHelper.addBackupFile(file, zipFileName,
										file.getName()))
									throw new Exception("Insert record into database failed.");
							}
							else
								throw new Exception("Zip file failed.");

							// Delete file
							if (mDeleteSourceAfterBackup) {
								String filePath = file.getAbsolutePath();
								// The media store row is removed only if the file itself was
								// deleted; a failure there is logged and does not fail the backup.
								if (file.delete()) {
									try {
										getApplicationContext().getContentResolver().delete(
												MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?",
												new String[]{filePath});
									} catch (Exception e) {
										C.log(e);
									}
								}
							}
						}

						return true;
					} catch (Exception e) {
						C.log(e);
					}

					return false;
				}

				@Override
				protected void onProgressUpdate(Void... progress) {
					super.onProgressUpdate(progress);

					// Runs on the main thread and reads the fields written by doInBackground.
					sendResult();
				}

				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);

					// Either branch is the final report; stopRunning runs before stopSelf, so
					// isRunning is already false when the service is told to stop.
					if (result)
						sendResult(RESULT_CODE_BACKUP_FINISHED, null);
					else
						sendResult(RESULT_CODE_BACKUP_ERROR, null);

					stopRunning();
					stopSelf();
				}

				@Override
				protected void onCancelled() {
					super.onCancelled();

					// A cancelled task is reported to the receiver as an error.
					sendResult(RESULT_CODE_BACKUP_ERROR, null);

					stopRunning();
					stopSelf();
				}
			}.execute(intent.getStringArrayExtra(ARG_AR_STR_FILE_PATHS));
		}
		else {
			// An intent without a path array is reported as an error, and the service stops at
			// once.
			sendResult(RESULT_CODE_BACKUP_ERROR, null);
			stopRunning();
			stopSelf();
		}

		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}

	public static boolean isRunning() { return mIsRunning; }

	public static void stopRunning() { mIsRunning = false; }

	/**
	 * Replays the current state immediately, so a client that binds mid-backup sees progress
	 * without waiting for the next file.
	 */
	public void setResultReceiver(ResultReceiver receiver) {
		mRReceiver = receiver;

		sendResult();
	}

	private void sendResult() {
		// With max 1 and progress 0 this is still processing; only progress reaching max reports
		// finished, as when an empty path array gives 0 of 0.
		if (mResultProgress >= mResultMax) {
			sendResult(RESULT_CODE_BACKUP_FINISHED, null);
		}
		else {
			if (mRReceiver != null) {
				Bundle resultData = new Bundle();
				resultData.putString(RESULT_STR_DETAILS, (mResultDetails != null &&
						mResultDetails.length() > 0)? mResultDetails : getString(R.string.processing));
				resultData.putInt(RESULT_INT_MAX, mResultMax);
				resultData.putInt(RESULT_INT_PROGRESS, mResultProgress);

				mRReceiver.send(RESULT_CODE_BACKUP_PROCESSING, resultData);
			}

			// Posting again under the same id updates the foreground notification's progress bar
			// in place.
			startForeground(NOTIFICATION_ID_PROCESSING,
					mNBuilder.
							setProgress(mResultMax, mResultProgress, false).build());
		}
	}

	private void sendResult(int resultCode, Bundle resultData) {
		PreferenceHelper pref = new PreferenceHelper(getApplicationContext());

		// When this preference is off, no final notification is posted and resultCode reaches the
		// receiver unchanged.
		if (pref.showNotificationAfterBackup()) {
			mNBuilder.setProgress(0, 0, false).setOngoing(false).setAutoCancel(true);
			int notificationId = 0;

			// Any code other than finished with at least one file becomes an error for both the
			// notification and the receiver, so an empty 0 of 0 backup reports failed here.
			if (resultCode == RESULT_CODE_BACKUP_FINISHED && mResultMax > 0) {
				notificationId = NOTIFICATION_ID_FINISHED;
				mNBuilder.setContentText(getString(R.string.Backup_completed));
			}
			else {
				// Notification "Backup failed"
				notificationId = NOTIFICATION_ID_ERROR;
				resultCode = RESULT_CODE_BACKUP_ERROR;
				mNBuilder.setContentText(getString(R.string.Backup_failed));
			}

			mNManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Clears earlier final notifications so that only this run's outcome is shown.
			mNManager.cancel(NOTIFICATION_ID_FINISHED);
			mNManager.cancel(NOTIFICATION_ID_ERROR);
			mNManager.notify(notificationId, mNBuilder.build());
		}

		if (mRReceiver != null) {
			mRReceiver.send(resultCode, resultData);
		}

		// Removes the processing notification; the final notification uses a different id, so it
		// stays visible.
		stopForeground(true);
	}

	public class ServiceBinder extends Binder {

		/**
		 * Gives a bound client direct access to the running instance, for example to call
		 * setResultReceiver.
		 */
		public BackupService getInstance() {
			return BackupService.this;
		}

	}

}
