/*
 * Answers the app's MediaStore image queries in tests. install creates the provider under the
 * MediaStore authority, and onCreate makes an in-memory SQLite images table. add inserts one row
 * per file with values read from the file, and query and delete run the caller's projection,
 * selection and sort straight against that table. The gate latch lets a test hold every query
 * until it counts the latch down; insert, update and getType do nothing.
 */
package com.galviro.backupmyphoto;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/** Plays the device's MediaStore: image rows the app queries and deletes, answered with real SQL. */
public class MediaStoreRows extends ContentProvider {

    /**
     * create(null) makes an in-memory database, so every installed provider starts with an empty
     * table.
     */
    private SQLiteDatabase mDb;

    /** Queries wait for it to open, as a slow device's MediaStore makes them. */
    public volatile CountDownLatch gate = new CountDownLatch(0);

    /**
     * Registers the provider under MediaStore.AUTHORITY so resolver calls on media URIs reach it;
     * call this before the picker starts.
     */
    public static MediaStoreRows install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        return Robolectric.buildContentProvider(MediaStoreRows.class).create(info).get();
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        // The column names match the MediaStore.Images.Media constants used by add, so projections
        // built on those constants resolve.
        mDb.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, "
                + "date_modified INTEGER, _size INTEGER, bucket_id INTEGER, bucket_display_name TEXT)");
        return true;
    }

    public void add(File photo, long bucketId, String bucketName) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, photo.getAbsolutePath());
        row.put(MediaStore.Images.Media.TITLE, photo.getName());
        // MediaStore keeps this value in seconds, so lastModified milliseconds are divided by
        // 1000; for example, 1500 ms becomes 1.
        row.put(MediaStore.Images.Media.DATE_MODIFIED, photo.lastModified() / 1000);
        row.put(MediaStore.Images.Media.SIZE, photo.length());
        row.put(MediaStore.Images.Media.BUCKET_ID, bucketId);
        row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucketName);
        mDb.insert("images", null, row);
    }

    /**
     * Counts every row without waiting on the gate, so a test can check deletes.
     */
    public int count() {
        Cursor cursor = mDb.rawQuery("SELECT * FROM images", null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * The uri is ignored and every query hits the images table. The call blocks on gate first; a
     * latch of 0, the default, passes at once.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            gate.await();
        } catch (InterruptedException e) {
            // query cannot throw a checked exception, so an interruption becomes an unchecked one.
            throw new IllegalStateException(e);
        }
        return mDb.query("images", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Like query, ignores the uri, but does not wait on the gate.
        return mDb.delete("images", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
