/*
 * Deletes cache files on request. Depending on the flags in the intent, it trims the internal or
 * external cache to C.MAX_CACHE_FOLDER_SIZE by removing the oldest files first, or deletes the
 * viewer cache folders outright. IntentService handles each request on its worker thread, one at a
 * time.
 */
package com.galviro.backupmyphoto.service;

import android.app.IntentService;
import android.content.Intent;

import com.galviro.backupmyphoto.util.C;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CacheCleanerService extends IntentService {
	
	public static final String TAG = "com.galviro.backupmyphoto.service.CacheCleanerService";
	
	public static final String ARG_BOOL_TRIM_INTERNAL_CACHE = "arg_bool_trim_internal_cache";
	public static final String ARG_BOOL_TRIM_EXTERNAL_CACHE = "arg_bool_trim_external_cache";
	
	public static final String ARG_BOOL_CLEAR_INTERNAL_VIEWER_CACHE = "arg_bool_clear_internal_viewer_cache";
	public static final String ARG_BOOL_CLEAR_EXTERNAL_VIEWER_CACHE = "arg_bool_clear_external_viewer_cache";

	public CacheCleanerService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			boolean trimInternalCache = intent.getBooleanExtra(ARG_BOOL_TRIM_INTERNAL_CACHE, false);
			boolean trimExternalCache = intent.getBooleanExtra(ARG_BOOL_TRIM_EXTERNAL_CACHE, false);
			boolean clearInternalViewerCache = intent.getBooleanExtra(ARG_BOOL_CLEAR_INTERNAL_VIEWER_CACHE, false);
			boolean clearExternalViewerCache = intent.getBooleanExtra(ARG_BOOL_CLEAR_EXTERNAL_VIEWER_CACHE, false);
			
			// Trimming runs before clearing, so the trim sizes include viewer files that a later
			// flag deletes anyway.
			if (trimInternalCache)
				trimCacheFolder(C.MAX_CACHE_FOLDER_SIZE, getCacheDir());
			if (trimExternalCache)
				trimCacheFolder(C.MAX_CACHE_FOLDER_SIZE, getExternalCacheDir());
			
			if (clearInternalViewerCache) {
				C.deleteFile(new File(getCacheDir(), C.CACHE_FOLDER_VIEWER));
				C.deleteFile(new File(getCacheDir(), C.CACHE_FOLDER_TMP));
			}
			if (clearExternalViewerCache)
				C.deleteFile(new File(getExternalCacheDir(), C.CACHE_FOLDER_VIEWER));
		}
	}

	/**
	 * Sums the sizes of all files under cacheDir, sorts them oldest first by modification time,
	 * and deletes from the front until the total is at most cacheSize. For example, a 10 MB limit
	 * with three 4 MB files deletes only the oldest, leaving 8 MB. Directories are never removed,
	 * and any exception is logged and stops the trim.
	 */
	private void trimCacheFolder(long cacheSize, File cacheDir) {
		try {
			if (cacheDir.exists()) {
				long folderSize = 0;
			
				List<File> files = getFileList(cacheDir);

				if (files != null) {
					for (File file : files) {
						folderSize += file.length();
					}

					// Delete oldest
					if (folderSize > cacheSize) {
						Collections.sort(files, new Comparator<File>() {
		
							@Override
							public int compare(File lhs, File rhs) {
								return (lhs.lastModified() == rhs.lastModified())? 0 : 
										((lhs.lastModified() > rhs.lastModified())? 1 : -1);
							}
		
						});
		
						while (folderSize > cacheSize) {
							folderSize -= files.get(0).length();
							files.get(0).delete();
							files.remove(0);
						}
					}
				}
			} // end if
		} catch (Exception e) {
			C.log(e);
		}
	}

	/**
	 * Returns only regular files, descending into every subdirectory; a directory whose listFiles
	 * returns null contributes nothing.
	 */
	private List<File> getFileList(File parentDir) {
		List<File> fileList = new ArrayList<File>();

		if (parentDir.exists()) {
			File[] files = parentDir.listFiles();

			if (files != null) {
				for (File file : files) {
					if (file.isDirectory()) {
						fileList.addAll(getFileList(file));
					}
					else {
						fileList.add(file);
					}
				}
			}
		} // end if

		return fileList;
	}
	
}
