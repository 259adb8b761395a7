package com.galviro.backupmyphoto.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Environment;

import com.google.android.gms.ads.AdRequest;
import com.galviro.backupmyphoto.service.BackupService;
import com.galviro.backupmyphoto.service.RestoreService;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class C {

	public static final String[] ACCEPTED_FILE_FORMATS =
			new String[] { ".jpg", ".jpeg", ".png", ".gif", ".bmp" };
	
	public static final String[] UNACCEPTED_FILENAME_CHARS =
			new String[] { "\\", "/", ":", "*", "?", "<", ">", "\"", "|" };
		
	/* The max. cache folder size (15MB) */
	public static final int MAX_CACHE_FOLDER_SIZE = 15728640;
	
	/* The buffer size */
	public static final int SIZE_BUFFER = 8192;
	
	/* The bitmap compression quality - 0 - 100 % */
	public static final int SIZE_COMPRESSED_BITMAP = 75;
	
	/* The width/height of the image preview dialog */
	public static final int SIZE_DIALOG_IMAGE_PREVIEW = 250;
	
	public static final int SIZE_LIST_IMAGE_PREVIEW = 60;
	
	/* Id representing a top level album group */
	public static final long ALBUM_ID_TOP_LEVEL = -1;
	
	public static final String DATETIME_FORMAT = "MMM dd, yyyy hh:mm aa";
	
	/* Path of the English getting started file in the 'assets' folder */
	public static final String ASSET_PATH_GETTING_START_EN =
			"getting_started_en.html";
	
	/* Grid view types */
	public static final int GRID_VIEW_LIST = 1;
	public static final int GRID_VIEW_DETAILS = 2;
	public static final int GRID_VIEW_TILE = 3;
	
	/* Login type */
	public static final int LOGIN_TYPE_NOTSET = 0;
	public static final int LOGIN_TYPE_PIN = 1;
	public static final int LOGIN_TYPE_PASSWORD = 2;
	
	/* Folder name for cached temp files */
	public static final String CACHE_FOLDER_TMP = "tmp";
	
	/* Folder name for caching of list thumbnails */
	public static final String CACHE_FOLDER_LIST = "list";
	
	public static final String CACHE_FOLDER_VIEWER = "viewer";
	
	/* Dynamic album name if path is located at storage root */
	public static final String ALBUM_NAME_ROOT = "(root)";
	
	public static final String KEY_FILENAME_MASTER = "bmp_master";
	public static final String KEY_FILENAME_RESET = "bmp_reset";
	public static final String KEY_FILENAME_EXTENSION = ".key";
	
	/* Intent action marking a call from the parent */
	public static final String ACTION_CALL_FROM_PARENT =
			"action_call_from_parent";
	
	public static final String STATE_IS_CALL_FROM_PARENT =
			"state_is_call_from_parent";
	
	private static File mRootFolder = null;
	
	private static long mStoppedTime = -1;
	
	private static int mApiVersion = -1;
	
	/* Creates a new adRequest for AdMob */
	public static AdRequest getAdRequest() {
		AdRequest.Builder builder = new AdRequest.Builder();
		
		return builder.build();
	}
	
	/* Custom logging (no-op) */
	public static void log(int value) {
	}
	
	/* Custom logging (no-op) */
	public static void log(String value) {
	}
	
	/* Custom logging (no-op) */
	public static void log(Exception ex) {
	}
	
	/* Gets internal or external storage root folder */
	public static File getStorageRootFolder() {
		// The root is worked out once and cached in a static field, so later calls return the same
		// folder for the life of the process.
		if (mRootFolder == null) {
			File externalRoot = Environment.getExternalStorageDirectory();
			
			// The trailing separator ends the first folder when the path has no other one.
			String firstFolder = externalRoot.getAbsolutePath() + File.separator;
							
			String rootFolder = File.separator + firstFolder.substring(1).substring(
									0, 
									firstFolder.indexOf(File.separator, 1) - 1);
			
			mRootFolder = new File(rootFolder);
			
			// If the derived top-level folder is not there, the external storage directory itself
			// is used as the root.
			if (!mRootFolder.exists())
			    mRootFolder = externalRoot;
		}
		
		return mRootFolder;
	}
	
	/* Gets the path to 'Pictures' folder with the "BackupMyPhoto" sub folder */
	public static File getExportFolder() {
		File exportFolder = new File(
				Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_PICTURES).getAbsolutePath() +
				File.separator + "BackupMyPhoto");
		
		if (!exportFolder.exists())
			exportFolder.mkdirs();
		
		return exportFolder;
	}
	
	public static File getBackupDataFolder(Context context) {
		return context.getExternalFilesDir("data");
	}
	
	/* Gets internal/external storage cache folder */
	public static File getCacheFolder(Context context,
									boolean useInternal, 
									String cacheFolderName) {
		File cacheFolder = null;
		
		if (useInternal)
			cacheFolder = context.getCacheDir();	
		else
			cacheFolder = context.getExternalCacheDir();
		
		// With a null or empty name, the base cache folder itself is returned.
		if (!isEmptyString(cacheFolderName))
			cacheFolder = new File(cacheFolder, cacheFolderName);
		
		if (!cacheFolder.exists())
			cacheFolder.mkdirs();
		
		return cacheFolder;
	}
	
	/* Recursive file/folder delete */
	public static boolean deleteFile(File file) {
		// This flag records a failure, so the method returns its negation: true when the file is
		// missing or every delete attempted succeeded.
		boolean returnValue = false;
		
		if (file.exists()) {
			if (file.isDirectory()) {
				File[] files = file.listFiles();
				
				if (files != null) {
					for (File f : files) {
						if (f.isDirectory()) {
							if (!deleteFile(f))
								returnValue = true;
						} else {
							if (!f.delete())
								returnValue = true;
						}
					}
				}
				
				// Only the children's results count toward a folder's outcome; the folder's own
				// delete result is not checked.
				file.delete();
			} else {
				if (!file.delete())
					returnValue = true;
			}
		}
		
		return !returnValue;
	}
	
	/* Gets the readable file size (e.g. 1536 bytes -> 1.5 KB) */
	public static String getReadableFileSize(long byteSize) {
		String readableSize;
		
		if (byteSize > 0) {
			// Sizes must stay below 1024^5 bytes, or digitGroups indexes past "TB".
			String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
			
			// digitGroups is the whole power of 1024 below the size, e.g. 1536 bytes gives log1024
			// ≈ 1.06, so 1, and 1536 / 1024 shows as "1.5 KB".
			int digitGroups = (int)(Math.log10(byteSize) /
								Math.log10(1024));
			
			readableSize = new DecimalFormat("#,##0.#").format(
					byteSize / Math.pow(1024, digitGroups)) +
								" " + units[digitGroups];
		} else {
			// Zero and negative sizes both show as "0 B".
			readableSize = "0 B";
		}
		
		return readableSize;
	}
	
	/* Calculate memory cache size in KB (20% of max. memory) */
	public static int getMemoryCacheSize() {
		// The result is in KB, e.g. a 64 MB heap is 65536 KB, and one fifth of that is 13107 KB.
		return (int)(Runtime.getRuntime().maxMemory() / 1024) / 5;
	}
	
	public static String getReadableDateTime(long millisSinceEpoch) {
		return getReadableDateTime(new Date(millisSinceEpoch));
	}
	
	public static String getReadableDateTime(Date date) {
		// Locale.US keeps month names and AM/PM in English whatever the device locale is. A new
		// formatter per call means no SimpleDateFormat state is shared between threads.
		SimpleDateFormat formatter = new SimpleDateFormat(DATETIME_FORMAT,
										Locale.US);
		
		return formatter.format(date);
	}
	
	public static boolean isCallFromParent(Intent intent) {
		// A null intent or a null action both give false.
		if (intent != null) {
			String action = intent.getAction();
			
			if (action != null) {
				if (action.equals(C.ACTION_CALL_FROM_PARENT))
					return true;
			}
		}
		
		return false;
	}
	
	public static boolean isApiHC() {
		return isApi(Build.VERSION_CODES.HONEYCOMB);
	}
	
	public static boolean isApi(int apiVersion) {
		// The SDK level is read once and cached. -1 marks it as unread, and a real SDK_INT is
		// never below 1.
		if (mApiVersion < 1)
			mApiVersion = Build.VERSION.SDK_INT;
		
		return mApiVersion >= apiVersion;
	}
	
	/* Check if any backup or restore service is running */
	public static boolean isServiceRunning() {	
		return BackupService.isRunning() || RestoreService.isRunning();
	}
	
	/* Checks if the string is null or empty */
	public static boolean isEmptyString(String charSequence) {
		if (charSequence == null || charSequence.length() <= 0)
			return true;

		return false;
	}
	
	/**
	 * Checks if the filename contains any character of
	 * a not accepted filenames character list.
	 * 
	 * @param fileName
	 * 			The filename for testing characters.
	 * 
	 * @return	Returns true if all characters are valid,
	 * 			else false.
	 */
	public static boolean isFilenameSafe(String fileName) {
		// Each entry is a single character matched anywhere in the name. A null name throws rather
		// than returning false.
		for (String charItem : UNACCEPTED_FILENAME_CHARS) {
			if (fileName.contains(charItem))
				return false;
		}
		
		return true;
	}
	
	/* Checks if an intent is supported by any app on the device */
	public static boolean isIntentSafe(Context context,
									Intent intent) {
		PackageManager packageManager = context.getPackageManager();
		
		List<ResolveInfo> activities = packageManager.queryIntentActivities(
				intent, 0);
		
		// This is true when at least one activity can handle the intent.
		return activities.size() > 0;
	}
	
	/**
	 * Checks if the log out time interval hit.
	 * 
	 * @param logOutTimeInterval
	 * 			The log out time interval.
	 * 
	 * @return	If the current time exceed the log out time interval returns true, else false.
	 */
	public static boolean isTimedOut(long logOutTimeInterval) {
		// A stopped time of -1 means the timer is off, and then this never times out.
		if (mStoppedTime > 0) {
			Date date = new Date();
			
			// This uses wall-clock time, so changing the device clock shifts the elapsed time.
			// Only a value strictly greater than the interval counts as timed out.
			long elapsedTime = date.getTime() - mStoppedTime;
			
			if (elapsedTime > logOutTimeInterval)
				return true;
		}
		
		return false;
	}
	
	/* This method invalidates the log out time frame */
	public static void stopTimer() {
		mStoppedTime = -1;
	}
	
	/* Starts the log out timer */
	public static void resetTimer() {
		Date date = new Date();
		mStoppedTime = date.getTime();
	}
}
