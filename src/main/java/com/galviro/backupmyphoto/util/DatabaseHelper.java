/*
 * Stores the app's local state in SQLite: one app serial, one login profile with a hashed key, a
 * tree of albums linked by parent id, and records of backed-up files, each filed under an album.
 * Every public method gets the database from the inner SQLiteOpenHelper, runs its query or change,
 * and calls close() before returning, so calls need no setup order. Query methods return a cursor
 * already on its first row, or null when nothing matches, and ColumnIndex gives that cursor's
 * column positions. Album deletion and move checks recurse through these same queries.
 */
package com.galviro.backupmyphoto.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class DatabaseHelper {

	/**
	 * Raising this number makes SQLiteOpenHelper run onUpgrade on databases built with a lower
	 * number.
	 */
	private final int DATABASE_VERSION = 2;
	private final String DATABASE_NAME = "backupmyphoto";
	
	// [START] TABLE: appdata
	private final String TABLE_APPDATA = "appdata";
	
	private final String COL_APPDATA_ID = BaseColumns._ID;
	private final String COL_APPDATA_SERIAL = "serial";
	// [END] TABLE: appdata
	
	// [START] TABLE: userprofile
	private final String TABLE_USERPROFILE = "userprofile";
	
	private final String COL_USERPROFILE_ID = BaseColumns._ID;
	private final String COL_USERPROFILE_LOGIN_TYPE = "login_type";
	private final String COL_USERPROFILE_LOGIN_KEY = "login_key";
	// [END] TABLE: userprofile
	
	// [START] TABLE: backupfile
	private final String TABLE_BACKUPFILE = "backupfile";
	
	private final String COL_BACKUPFILE_ID = BaseColumns._ID;
	/**
	 * The name the file is stored under on disk; deleteBackupFileById joins it to the backup data
	 * folder to find the file.
	 */
	private final String COL_BACKUPFILE_FILE_NAME_FAKE = "file_name_fake"; // Fake name
	/**
	 * The name shown for the file, which updateBackupFileName changes without touching the file on
	 * disk.
	 */
	private final String COL_BACKUPFILE_FILE_NAME_REAL = "file_name_real";
	private final String COL_BACKUPFILE_FILE_LENGTH = "file_length";
	private final String COL_BACKUPFILE_FILE_ORI_PATH = "file_ori_path";
	private final String COL_BACKUPFILE_ALBUM_ID = "album_id";
	private final String COL_BACKUPFILE_CREATED_DATE = "created_date";
	/**
	 * This column is not in the table onCreate builds; only onUpgrade refers to it, when upgrading
	 * from version 1.
	 */
	private final String COL_BACKUPFILE_PREVIEW = "preview_small";
	// [END] TABLE: backupfile
	
	// [START] TABLE: album
	private final String TABLE_ALBUM = "album";
	
	private final String COL_ALBUM_ID = BaseColumns._ID;
	private final String COL_ALBUM_NAME = "album_name";
	private final String COL_ALBUM_CREATED_DATE = "created_date";
	/**
	 * The only nullable album column; getAlbumFullPath stops walking upward when it meets a null
	 * here.
	 */
	private final String COL_ALBUM_PARENT_ID = "parent_id";
	// [END] TABLE: album
	
	private Context mContext;
	/**
	 * Opens and closes the database for every method; close() releases it after each call.
	 */
	private BaseDatabaseHelper mDBHelper;
	
	public static DatabaseHelper newInstance(Context context) {
		return new DatabaseHelper(context);
	}
	
	public DatabaseHelper(Context context) {
		mContext = context;
		mDBHelper = new BaseDatabaseHelper(context);
	}
	
	/**
	 * The serial is the MD5 hex of the current time in milliseconds, so two calls made at
	 * different moments give different serials.
	 */
	public boolean initAppSerial() {
		String tmpSerial = String.valueOf(new Date().getTime());
		String appSerial = EncryptHelper.getMD5String(tmpSerial);
		
		return setAppSerial(appSerial); 
	}
	
	public String getAppSerial() {
		String appSerial = null;
		
		SQLiteDatabase db = mDBHelper.getReadableDatabase();
		// The query has no ORDER BY, but setAppSerial keeps the table to at most one row, so the
		// first row is the serial.
		Cursor cursor = db.rawQuery(String.format(Locale.US, "SELECT %s FROM %s", COL_APPDATA_SERIAL, TABLE_APPDATA), null);
		
		if(cursor != null) {
			try {
				if(cursor.moveToNext()) {
					appSerial = cursor.getString(0);
				}
			} catch(Exception e) {
				C.log(e);
			} finally {
				cursor.close();
				close();
			}
		}
		
		return appSerial;
	}
	
	public boolean setAppSerial(String appSerial) {
		boolean isSucceeded = false;
		
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		// Clears every earlier row first, so the table keeps at most one serial; the delete runs
		// even if the insert below then fails.
		db.delete(TABLE_APPDATA, null, null);
		
		ContentValues cValues = new ContentValues();
		cValues.put(COL_APPDATA_SERIAL, appSerial);
		
		try {
			// insert returns the new row id, or -1 on failure, so only a positive id counts as
			// success.
			if(db.insert(TABLE_APPDATA, null, cValues) > 0)
				isSucceeded = true;
		} catch(Exception e) {
			C.log(e);
		} finally {
			close();
		}
		
		return isSucceeded;
	}
	
	public boolean createUser(int loginType, String loginKey) {
		boolean isSucceeded = false;
		
		// Deleting any existing profile first keeps at most one user row, even though the reads
		// below sort by id to pick the newest.
		if(getLoginType() != C.LOGIN_TYPE_NOTSET)
			removeUser();
		
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		
		ContentValues cValues = new ContentValues();
		cValues.put(COL_USERPROFILE_LOGIN_TYPE, loginType);
		// Only the MD5 hash of the key is stored; isLoginKeyMatch hashes its input the same way
		// before comparing.
		cValues.put(COL_USERPROFILE_LOGIN_KEY, EncryptHelper.getMD5String(loginKey));
		
		try {
			if(db.insert(TABLE_USERPROFILE, null, cValues) > 0)
				isSucceeded = true;
		} catch(Exception e) {
			C.log(e);
		} finally {
			close();
		}
		
		return isSucceeded;
	}
	
	public boolean removeUser() {
		boolean isSucceeded = false;
		
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		
		try {
			if(db.delete(TABLE_USERPROFILE, null, null) > 0)
				isSucceeded = true;
		} catch(Exception e) {
			C.log(e);
		} finally {
			close();
		}
		
		return isSucceeded;
	}
	
	public int getLoginType() {
		// Returned unchanged when the table is empty, which is how createUser tells that no user
		// exists yet.
		int loginType = C.LOGIN_TYPE_NOTSET;
		
		SQLiteDatabase db = mDBHelper.getReadableDatabase();
		// Sorting by id descending makes moveToFirst land on the most recently inserted profile.
		Cursor cursor = db.rawQuery(
				String.format(Locale.US, "SELECT %s FROM %s ORDER BY %s DESC", COL_USERPROFILE_LOGIN_TYPE, TABLE_USERPROFILE, COL_USERPROFILE_ID),
				null);
		
		if(cursor != null) {
			try {
				if(cursor.moveToFirst())
					loginType = cursor.getInt(0);
			} catch(Exception e) {
				C.log(e);
			} finally {
				cursor.close();
				close();
			}
		}
		
		return loginType;
	}
	
	public boolean isLoginKeyMatch(String loginKey) {
		boolean isCorrect = false;
		
		// A null or empty key is rejected before hashing, so it never matches.
		if(loginKey != null && loginKey.length() >= 1) {
			// Compares two hex hashes; if no profile exists, getLoginKey returns null and the
			// result is false.
			isCorrect = EncryptHelper.getMD5String(loginKey).equals(getLoginKey());
		}
		
		return isCorrect;
	}
	
	public String getLoginKey() {
		String loginKey = null;
		
		SQLiteDatabase db = mDBHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(
				String.format(Locale.US, "SELECT %s FROM %s ORDER BY %s DESC", COL_USERPROFILE_LOGIN_KEY, TABLE_USERPROFILE, COL_USERPROFILE_ID),
				null);
		
		if(cursor != null) {
			try {
				if(cursor.moveToFirst())
					loginKey = cursor.getString(0);
			} catch(Exception e) {
				C.log(e);
			} finally {
				cursor.close();
				close();
			}
		}
		
		return loginKey;
	}
	
	public boolean addAlbum(String albumName, long albumParent) {
		boolean isSucceeded = false;
		
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		
		ContentValues cValues = new ContentValues();
		cValues.put(COL_ALBUM_NAME, albumName);
		cValues.put(COL_ALBUM_CREATED_DATE, C.getReadableDateTime(new Date().getTime()));
		cValues.put(COL_ALBUM_PARENT_ID, albumParent);
		
		try {
			if(db.insert(TABLE_ALBUM, null, cValues) > 0)
				isSucceeded = true;
		} catch(Exception e) {
			C.log(e);
		} finally {
			close();
		}
		
		return isSucceeded;
	}
	
	/**
	 * Deletes bottom-up: each child album is deleted first by recursion, then this album's files,
	 * then the album row itself. It stops and returns false at the first failure, so whatever was
	 * deleted before that stays deleted.
	 */
	public boolean deleteAlbum(long albumId) {
		Cursor cursor;
		
		// Remove any sub albums.
		cursor = getAlbumByParentId(albumId);
		if(cursor != null) {
			ArrayList<Long> subAlbumIds = new ArrayList<Long>();
			
			// No moveToFirst is needed here, because getAlbumByParentId returns null for no
			// children and otherwise a cursor already on its first row.
			do {
				subAlbumIds.add(cursor.getLong(ColumnIndex.ALBUM_ID));
			} while(cursor.moveToNext());
			
			// The ids are copied out and the cursor closed before recursing, so no cursor stays
			// open across the nested queries.
			cursor.close();
			
			for(Long subAlbumId : subAlbumIds)
				if(!deleteAlbum(subAlbumId))
					return false;
		}
		
		// Remove any backup files.
		cursor = getBackupFilesByAlbumId(albumId);
		if(cursor != null) {
			ArrayList<Long> backupFileIds = new ArrayList<Long>();
			
			do {
				backupFileIds.add(cursor.getLong(ColumnIndex.BACKUPFILE_ID));
			} while(cursor.moveToNext());
			
			cursor.close();
			
			// Each file is removed through deleteBackupFileById, so its stored file on disk is
			// deleted along with its row.
			for(Long backupFileId : backupFileIds)
				if(!deleteBackupFileById(backupFileId))
					return false;
		}
		
		// Remove the album.
		try {
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			db.delete(TABLE_ALBUM, 
					String.format(Locale.US, "%s = ?", COL_ALBUM_ID), 
					new String[] { String.valueOf(albumId) });
			
		} catch(Exception e) {
			C.log(e);
			return false;
		} finally {
			close();
		}
		
		return true;
	}
	
	public boolean updateAlbumsParent(long[] albumIds, long parentId) {
		// Moving to the top level cannot create a cycle, so the check is skipped for that target.
		if(parentId != C.ALBUM_ID_TOP_LEVEL) {
			for(long albumId : albumIds) {
				// All albums are checked before any is changed, so a move that is not allowed
				// leaves every parent as it was.
				if(!validateAlbumMovement(albumId, parentId)) {
					return false;
				}
			}
		}
		
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		
		ContentValues cValues = new ContentValues();
		cValues.put(COL_ALBUM_PARENT_ID, parentId);
		
		try {
			// Updates one row at a time with no transaction; if a later id matches no row, the
			// albums already updated keep their new parent.
			for(long albumId : albumIds) {
				if(db.update(TABLE_ALBUM,
						cValues, 
						String.format(Locale.US, "%s = ?", COL_ALBUM_ID),
						new String[] { String.valueOf(albumId) })
						< 1) {
					
					return false;
				}
			}
			
		} catch(Exception e) {
			C.log(e);
			return false;
		} finally {
			close();
		}
		
		return true;
	}
	
	// An album may not be moved into itself or into any of its descendants.
	private boolean validateAlbumMovement(long source, long destination) {
		// Checks one step of a recursive walk: moving album 5 under 9 fails here if 5 equals 9,
		// and otherwise every child of 5, and in turn their children, is tested against 9. Any
		// match means the move would create a cycle.
		if(source == destination)
			return false;
		
		Cursor cursor = getAlbumByParentId(source);
		
		if(cursor != null) {
			ArrayList<Long> parentChild = new ArrayList<Long>();
			
			do {
				parentChild.add(cursor.getLong(ColumnIndex.ALBUM_ID));
			} while(cursor.moveToNext());
			
			cursor.close();
			
			for(long parentId : parentChild)
				if(!validateAlbumMovement(parentId, destination))
					return false;
		}
		
		return true;
	}
	
	public boolean updateAlbumName(long albumId, String albumName) {
		boolean isSucceeded = true;
		
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		
		ContentValues cValues = new ContentValues();
		cValues.put(COL_ALBUM_NAME, albumName);
		
		try {
			if(db.update(
				TABLE_ALBUM, 
				cValues, 
				String.format(
					Locale.US, 
					"%s = ?", 
					COL_ALBUM_ID
				), 
				new String[] { String.valueOf(albumId) }
			) <= 0) {
				isSucceeded = false;
			}
			
		} catch(Exception e) {
			C.log(e);
			return false;
		} finally {
			close();
		}
		
		return isSucceeded;
	}
	
	public boolean addBackupFile(File oriFile, String fakeFileName, String realFileName) {
		boolean isSucceeded = false;
		
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		
		String filePath = oriFile.getAbsolutePath();
		// Keeps only the folder part of the path: "/sdcard/DCIM/a.jpg" becomes "/sdcard/DCIM".
		filePath = filePath.substring(0, filePath.lastIndexOf(File.separator));
		
		ContentValues cValues = new ContentValues();
		cValues.put(COL_BACKUPFILE_FILE_NAME_FAKE, fakeFileName); // Fake name
		cValues.put(COL_BACKUPFILE_FILE_NAME_REAL, realFileName);
		cValues.put(COL_BACKUPFILE_FILE_LENGTH, oriFile.length());
		cValues.put(COL_BACKUPFILE_FILE_ORI_PATH, filePath);
		cValues.put(COL_BACKUPFILE_CREATED_DATE, C.getReadableDateTime(new Date().getTime()));
		// A new backup always starts in the top level; updateBackupFilesAlbumId moves it later.
		cValues.put(COL_BACKUPFILE_ALBUM_ID, C.ALBUM_ID_TOP_LEVEL);
		
		try {
			if(db.insert(TABLE_BACKUPFILE, null, cValues)> 0)
				isSucceeded = true;
		} catch(Exception e) {
			C.log(e);
		} finally {
			close();
		}
		
		return isSucceeded;
	}
	
	public Cursor getBackupFiles() {
		SQLiteDatabase db = mDBHelper.getReadableDatabase();
		
		// Newest first, since ids grow with each insert; the column order must match
		// ColumnIndex.BACKUPFILE_*.
		Cursor cursor = db.rawQuery(
				String.format(
						Locale.US, 
						"SELECT %s, %s, %s, %s, %s, %s, %s FROM %s ORDER BY %s DESC", 
						COL_BACKUPFILE_ID, 
						COL_BACKUPFILE_FILE_NAME_FAKE, 
						COL_BACKUPFILE_FILE_NAME_REAL, 
						COL_BACKUPFILE_FILE_LENGTH, 
						COL_BACKUPFILE_FILE_ORI_PATH, 
						COL_BACKUPFILE_ALBUM_ID, 
						COL_BACKUPFILE_CREATED_DATE, 
						TABLE_BACKUPFILE, 
						COL_BACKUPFILE_ID), 
				null);
		
		if(cursor != null) {
			try {
				// The cursor is returned positioned on its first row for the caller to read and
				// close; an empty result is closed here and returned as null.
				if(cursor.moveToFirst())
					return cursor;
				cursor.close();
			} catch(Exception e) {
				C.log(e);
			} finally {
				close();
			}
		}
		
		return null;
	}
	
	public Cursor getBackupFileById(long backupFileId) {
		return getBackupFile(COL_BACKUPFILE_ID, new String[] {String.valueOf(backupFileId)});
	}
	
	public Cursor getBackupFileByFakeName(String fakeName) {
		return getBackupFile(COL_BACKUPFILE_FILE_NAME_FAKE, new String[] { fakeName });
	}
	
	/**
	 * Shared by the lookups by id and by stored name; colCriteria is always one of this class's
	 * column constants, and only the value is passed as a bound argument.
	 */
	private Cursor getBackupFile(String colCriteria, String[] args) {
		SQLiteDatabase db = mDBHelper.getReadableDatabase();
		
		Cursor cursor = db.rawQuery(
				String.format(
						Locale.US, 
						"SELECT %s, %s, %s, %s, %s, %s, %s FROM %s WHERE %s = ?", 
						COL_BACKUPFILE_ID, 
						COL_BACKUPFILE_FILE_NAME_FAKE, 
						COL_BACKUPFILE_FILE_NAME_REAL, 
						COL_BACKUPFILE_FILE_LENGTH, 
						COL_BACKUPFILE_FILE_ORI_PATH, 
						COL_BACKUPFILE_ALBUM_ID, 
						COL_BACKUPFILE_CREATED_DATE, 
						TABLE_BACKUPFILE, 
						colCriteria), 
				args);
		
		if(cursor != null) {
			try {
				if(cursor.moveToFirst())
					return cursor;
				cursor.close();
			} catch(Exception e) {
				C.log(e);
			} finally {
				close();
			}
		}
		
		return null;
	}
	
	public boolean deleteBackupFileById(long backupFileId) {
		boolean isSucceeded = true;
		
		Cursor cursor = getBackupFileById(backupFileId);
		// The stored name is read and the cursor closed before the delete, because the row will be
		// gone afterwards.
		File fileToDelete = new File(
				C.getBackupDataFolder(mContext).getAbsolutePath() 
				+ File.separator 
				+ cursor.getString(ColumnIndex.BACKUPFILE_FILE_NAME_FAKE));
		
		cursor.close();
		
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		
		try {
			if(db.delete(
				TABLE_BACKUPFILE, 
				String.format(
					Locale.US, 
					"%s = ?", 
					COL_BACKUPFILE_ID
				), 
				new String[] { String.valueOf(backupFileId) }
			) > 0) {
				// The file on disk is removed only after its row is deleted, and its own result is
				// not checked, so a missing file still counts as success.
				fileToDelete.delete();
			} else {
				isSucceeded = false;
			}
		
		} catch(Exception e) {
			C.log(e);
			return false;
		} finally {
			close();
		}
		
		return isSucceeded;
	}
	
	public boolean updateBackupFileName(long backupFileId, String newRealFileName) {
		boolean isSucceeded = true;
		
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		
		ContentValues cValues = new ContentValues();
		cValues.put(COL_BACKUPFILE_FILE_NAME_REAL, newRealFileName);
			
		try {
			if(db.update(
				TABLE_BACKUPFILE, 
				cValues, 
				String.format(
					Locale.US, 
					"%s = ?", 
					COL_BACKUPFILE_ID
				), 
				new String[] { String.valueOf(backupFileId) }
			) <= 0) {
				isSucceeded = false;
			}
				
		} catch(Exception e) {
			C.log(e);
			return false;
		} finally {
			close();
		}
		
		return isSucceeded;
	}
	
	/**
	 * Same row-by-row pattern as updateAlbumsParent: it returns false at the first id that matches
	 * no row, leaving earlier files already moved.
	 */
	public boolean updateBackupFilesAlbumId(long[] selectedFileIds, long destFolderId) {
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		
		ContentValues cValues = new ContentValues();
		cValues.put(COL_BACKUPFILE_ALBUM_ID, destFolderId);
			
		try {
			for(long fileId : selectedFileIds) {
				if(db.update(
					TABLE_BACKUPFILE, 
					cValues, 
					String.format(Locale.US, "%s = ?", COL_BACKUPFILE_ID), 
					new String[] { String.valueOf(fileId) })
					< 1) {
					
					return false;
				}
			}
			
		} catch(Exception e) {
			C.log(e);
			return false;
		} finally {
			close();
		}
		
		return true;
	}
	
	/**
	 * Backs deleteAlbum, which reads the ids from this cursor starting at the row it is already
	 * on.
	 */
	public Cursor getBackupFilesByAlbumId(long albumId) {
		SQLiteDatabase db = mDBHelper.getReadableDatabase();
		
		Cursor cursor = db.rawQuery(
				String.format(
					Locale.US, 
					"SELECT %s, %s, %s, %s, %s, %s, %s FROM %s WHERE %s = ?", 
					COL_BACKUPFILE_ID, 
					COL_BACKUPFILE_FILE_NAME_FAKE, 
					COL_BACKUPFILE_FILE_NAME_REAL, 
					COL_BACKUPFILE_FILE_LENGTH, 
					COL_BACKUPFILE_FILE_ORI_PATH, 
					COL_BACKUPFILE_ALBUM_ID, 
					COL_BACKUPFILE_CREATED_DATE, 
					TABLE_BACKUPFILE, 
					COL_BACKUPFILE_ALBUM_ID), 
				new String[] { String.valueOf(albumId) });
		
		if(cursor != null) {
			try {
				if(cursor.moveToFirst())
					return cursor;
				cursor.close();
			} catch(Exception e) {
				C.log(e);
			} finally {
				close();
			}
		}
		
		return null;
	}
	
	public Cursor getAlbumById(long albumId) {
		SQLiteDatabase db = mDBHelper.getReadableDatabase();
		
		Cursor cursor = db.rawQuery(
				String.format(
						Locale.US, 
						"SELECT %s, %s, %s, %s FROM %s WHERE %s = ?",
						COL_ALBUM_ID,
						COL_ALBUM_NAME,
						COL_ALBUM_CREATED_DATE,
						COL_ALBUM_PARENT_ID,
						TABLE_ALBUM,
						COL_ALBUM_ID), 
				new String[] { String.valueOf(albumId) });
		
		if(cursor != null) {
			try {
				if(cursor.moveToFirst())
					return cursor;
				cursor.close();
			} catch(Exception e) {
				C.log(e);
			} finally {
				close();
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the direct children only; deleteAlbum and validateAlbumMovement recurse on it to
	 * reach deeper levels.
	 */
	public Cursor getAlbumByParentId(long parentAlbumId) {
		SQLiteDatabase db = mDBHelper.getReadableDatabase();
		
		Cursor cursor = db.rawQuery(
				String.format(
						Locale.US, 
						"SELECT %s, %s, %s, %s FROM %s WHERE %s = ?",
						COL_ALBUM_ID,
						COL_ALBUM_NAME,
						COL_ALBUM_CREATED_DATE,
						COL_ALBUM_PARENT_ID,
						TABLE_ALBUM,
						COL_ALBUM_PARENT_ID), 
				new String[] { String.valueOf(parentAlbumId) });
		
		if(cursor != null) {
			try {
				if(cursor.moveToFirst())
					return cursor;
				cursor.close();
			} catch(Exception e) {
				C.log(e);
			} finally {
				close();
			}
		}
		
		return null;
	}
	
	/**
	 * Builds the path from the leaf up, putting each name in front. For album "Trip" under
	 * "Holidays": the first pass gives "/Trip" and moves to the Holidays id, and the second gives
	 * "/Holidays/Trip". The walk ends when the name or parent column is null or a lookup finds no
	 * row, and that last case is logged.
	 */
	public String getAlbumFullPath(long startRecId) {
		String fullPath;
		
		if(startRecId == C.ALBUM_ID_TOP_LEVEL) {
			// The top level has no row of its own, so its fixed name is returned without a query.
			fullPath = C.ALBUM_NAME_ROOT;
		} else {
			String tmpStr = "";
			long tmpId = startRecId;
			boolean isFinished = false;
			
			do {
				Cursor cursor = getAlbumById(tmpId);
				
				if(cursor != null) {
					
					if(!cursor.isNull(ColumnIndex.ALBUM_NAME))
						tmpStr = File.separator + cursor.getString(ColumnIndex.ALBUM_NAME) + tmpStr;
					else
						isFinished = true;
					
					if(!cursor.isNull(ColumnIndex.ALBUM_PARENT))
						tmpId = cursor.getLong(ColumnIndex.ALBUM_PARENT);
					else
						isFinished = true;
					
					cursor.close();
				
				} else {
					C.log(new Exception("Album not found. ID: " + tmpId));
					isFinished = true;
				}
			} while(!isFinished);
			
			fullPath = tmpStr;
		}
		
		return fullPath;
	}
	
	public void close() {
		mDBHelper.close();
	}
	
	/**
	 * Positions of columns in the cursors returned by this class; the BACKUPFILE and ALBUM values
	 * follow the order of the SELECT lists in the queries above.
	 */
	public static class ColumnIndex {
		public static final int USERPROFILE_ID = 0;
		public static final int USERPROFILE_LOGINTYPE = 1;
		public static final int USERPROFILE_LOGINKEY = 2;
		
		public static final int BACKUPFILE_ID = 0;
		public static final int BACKUPFILE_FILE_NAME_FAKE = 1;
		public static final int BACKUPFILE_FILE_NAME_REAL = 2;
		public static final int BACKUPFILE_FILE_LENGTH = 3;
		public static final int BACKUPFILE_FILE_ORI_PATH = 4;
		public static final int BACKUPFILE_ALBUM_ID = 5;
		public static final int BACKUPFILE_CREATED_DATE = 6;
		
		public static final int ALBUM_ID = 0;
		public static final int ALBUM_NAME = 1;
		public static final int ALBUM_CREATED_DATE = 2;
		public static final int ALBUM_PARENT = 3;
	}
	
	public class BaseDatabaseHelper extends SQLiteOpenHelper {

		public BaseDatabaseHelper(Context context) {
			// Builds the database name and version from the outer class's fields, so this helper
			// can only be created through a DatabaseHelper.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Every CREATE uses IF NOT EXISTS, so onUpgrade can run this again without touching
			// tables that already exist.
			db.execSQL(String.format(
					Locale.US, 
					"CREATE TABLE IF NOT EXISTS %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT NOT NULL)",
					TABLE_APPDATA, 
					COL_APPDATA_ID, 
					COL_APPDATA_SERIAL));
			
			db.execSQL(String.format(
					Locale.US, 
					"CREATE TABLE IF NOT EXISTS %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s INTEGER NOT NULL, %s TEXT NOT NULL)",
					TABLE_USERPROFILE, 
					COL_USERPROFILE_ID, 
					COL_USERPROFILE_LOGIN_TYPE, 
					COL_USERPROFILE_LOGIN_KEY));
			
			db.execSQL(String.format(
					Locale.US, 
					"CREATE TABLE IF NOT EXISTS %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT NOT NULL, %s TEXT NOT NULL, %s INTEGER)",
					TABLE_ALBUM, 
					COL_ALBUM_ID, 
					COL_ALBUM_NAME, 
					COL_ALBUM_CREATED_DATE, 
					COL_ALBUM_PARENT_ID));
			
			db.execSQL(String.format(
					Locale.US, 
					"CREATE TABLE IF NOT EXISTS %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT NOT NULL, %s TEXT NOT NULL, %s INTEGER NOT NULL, %s INTEGER NOT NULL, %s TEXT NOT NULL, %s TEXT NOT NULL)",
					TABLE_BACKUPFILE,
					COL_BACKUPFILE_ID,
					COL_BACKUPFILE_FILE_NAME_FAKE,
					COL_BACKUPFILE_FILE_NAME_REAL,
					COL_BACKUPFILE_FILE_LENGTH,
					COL_BACKUPFILE_FILE_ORI_PATH,
					COL_BACKUPFILE_ALBUM_ID,
					COL_BACKUPFILE_CREATED_DATE));
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only an upgrade from version 1 clears the preview column; any other old version goes
			// straight to onCreate, which adds missing tables.
			if(oldVersion == 1) {
				try {
					db.execSQL(String.format(
							Locale.US, 
							"UPDATE %s SET %s = NULL", 
							TABLE_BACKUPFILE, 
							COL_BACKUPFILE_PREVIEW));
				} catch (Exception e) {
					C.log(e);
				}
			}
			
			onCreate(db);
		}
		
	}

}
