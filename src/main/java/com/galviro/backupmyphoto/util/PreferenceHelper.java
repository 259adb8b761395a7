/*
 * Reads and writes the app's settings in the default SharedPreferences. Each setting maps to a key
 * string resource, and each getter has its own default. Setters work in two modes: with no batch
 * open, each write is committed at once on a fresh editor. beginEdit() opens one shared editor
 * that queues writes until endEdit() commits them together and closes the batch. All setters
 * return the helper for chaining, as in beginEdit().setA(..).setB(..).endEdit().
 */
package com.galviro.backupmyphoto.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galviro.backupmyphoto.R;

public class PreferenceHelper {
    private Context mContext;
    private SharedPreferences mPref;
    /**
     * Non-null only between beginEdit() and endEdit(). Its presence is what switches the setters
     * from immediate commits to queued writes.
     */
    private SharedPreferences.Editor mPrefEditor;

    public PreferenceHelper(Context context) {
        mContext = context;
        mPref    = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static PreferenceHelper newInstance(Context context) {
        return new PreferenceHelper(context);
    }

    /**
     * Initialize the {@link SharedPreferences.Editor}. Call {@link #endEdit()}
     * to save the preferenced.
     * 
     */
    @SuppressLint("CommitPrefEdits")
    public PreferenceHelper beginEdit() {
        // A second beginEdit() keeps the editor already open, so writes queued in the batch are
        // not dropped.
        if (mPrefEditor == null) {
            mPrefEditor = mPref.edit();

        }

        return this;
    }

    /**
     * Save the preferenced.
     * 
     */
    public void endEdit() {
        // Requires an open batch from beginEdit(). Clearing the field afterwards returns later
        // setters to committing each write immediately.
        mPrefEditor.commit();

        mPrefEditor = null;
    }

    /**
     * Keys are resource ids resolved through the Context, so the stored key is the string's text,
     * not the id number.
     */
    private PreferenceHelper setPrefValue(int key, String value) {
        if (mPrefEditor == null) {
            mPref.edit().putString(getString(key), value).commit();
        } else {
            mPrefEditor.putString(getString(key), value);
        }

        return this;
    }

    private PreferenceHelper setPrefValue(int key, boolean value) {
        if (mPrefEditor == null) {
            mPref.edit().putBoolean(getString(key), value).commit();
        } else {
            mPrefEditor.putBoolean(getString(key), value);
        }

        return this;
    }

    private String getString(int string_id) {
        return mContext.getString(string_id);
    }

    /**
     * Defaults to true, so a fresh install with nothing stored reports that setup should be shown.
     */
    public boolean isGotoSetup() {
        return mPref.getBoolean(getString(R.string.prefKey_goto_setup), true);
    }

    public PreferenceHelper setGotoSetup(boolean enabled) {
        return setPrefValue(R.string.prefKey_goto_setup, enabled);
    }

    public boolean isPhotoPickerListAscending() {
        return mPref.getBoolean(getString(R.string.prefKey_photo_picker_list_is_ascending), true);
    }

    public PreferenceHelper setPhotoPickerListAscending(boolean enabled) {
        return setPrefValue(R.string.prefKey_photo_picker_list_is_ascending, enabled);
    }

    public boolean isKeyPickerListAscending() {
        return mPref.getBoolean(getString(R.string.prefKey_key_picker_list_is_ascending), true);
    }

    public PreferenceHelper setKeyPickerListAscending(boolean enabled) {
        return setPrefValue(R.string.prefKey_key_picker_list_is_ascending, enabled);
    }

    public boolean isBackupManagerListAscending() {
        return mPref.getBoolean(getString(R.string.prefKey_backup_manager_list_is_ascending), true);
    }

    public PreferenceHelper setBackupManagerListAscending(boolean enabled) {
        return setPrefValue(R.string.prefKey_backup_manager_list_is_ascending, enabled);
    }

    /**
     * The interval is stored as a string and parsed here. On any failure the error is logged,
     * "5000" is written back and 5000 is returned. Examples are a stored "abc", which throws
     * NumberFormatException, or a non-string under the key, which throws ClassCastException.
     * Inside an open batch that write-back is only queued until endEdit().
     */
    public int getLogoutTimeInterval() {
        int interval = 5000;

        try {
            interval = Integer.valueOf(mPref.getString(
                    getString(R.string.prefKey_auto_logout_time_interval), "5000"));
        } catch (Exception ex) {
            C.log(ex);

            setLogoutTimeInterval(5000);
        }

        return interval;
    }

    public PreferenceHelper setLogoutTimeInterval(int interval) {
        return setPrefValue(R.string.prefKey_auto_logout_time_interval, String.valueOf(interval));
    }

    /**
     * Defaults to false, so broken backups stay hidden until the setting is stored as true.
     */
    public boolean isBrokenBackupsAllowed() {
        return mPref.getBoolean(getString(R.string.prefKey_show_broken_backups), false);
    }

    public boolean isNameDuplicationWarningEnabled() {
        return mPref.getBoolean(getString(R.string.prefKey_show_name_duplication_warning), true);
    }

    public boolean isResetPinPasswordHintEnabled() {
        return mPref.getBoolean(getString(R.string.prefKey_show_reset_pin_password_hint), true);
    }

    public boolean isRestoreMasterKeyHintEnabled() {
        return mPref.getBoolean(getString(R.string.prefKey_show_restore_master_key_hint), true);
    }

    public boolean isGettingStartedHintEnabled() {
        return mPref.getBoolean(getString(R.string.prefKey_show_getting_started_hint), true);
    }

    public boolean isWelcomeHintEnabled() {
        return mPref.getBoolean(getString(R.string.prefKey_show_welcome_hint), true);
    }

    public boolean showNotificationAfterBackup() {
        return mPref.getBoolean(getString(R.string.prefKey_show_notification_after_backup), true);
    }

    public PreferenceHelper setShowNotificationAfterBackup(boolean enabled) {
        return setPrefValue(R.string.prefKey_show_notification_after_backup, enabled);
    }

    public boolean showNotificationAfterRestore() {
        return mPref.getBoolean(getString(R.string.prefKey_show_notification_after_restore), true);
    }

    public PreferenceHelper setShowNotificationAfterRestore(boolean enabled) {
        return setPrefValue(R.string.prefKey_show_notification_after_restore, enabled);
    }

    /**
     * Unlike the other setters, this takes a raw key rather than a resource id, so each grid keeps
     * its own style under a key the caller chooses. It follows the same immediate-or-batched write
     * rule.
     */
    public PreferenceHelper setGridViewStyle(String key, int style_height) {
        if (mPrefEditor == null) {
            mPref.edit().putInt(key, style_height).commit();
        } else {
            mPrefEditor.putInt(key, style_height);
        }

        return this;
    }

    public int getGridViewStyle(String key) {
        // Falls back to C.GRID_VIEW_TILE for a key that was never written.
        return mPref.getInt(key, C.GRID_VIEW_TILE);
    }

    public PreferenceHelper setShowHiddenFileEnabled(boolean enabled) {
        return setPrefValue(R.string.prefKey_is_show_hidden_file_enabled, enabled);
    }

    public boolean isShowHiddenFileEnabled() {
        return mPref.getBoolean(getString(R.string.prefKey_is_show_hidden_file_enabled), false);
    }

    /**
     * Unlike most lock getters, this defaults to true, as isDeleteItemLocked does; the other lock
     * getters default to false.
     */
    public boolean isAppSettingsLocked() {
        return mPref.getBoolean(getString(R.string.prefKey_is_app_settings_locked), true);
    }

    public PreferenceHelper setAppSettingsLocked(boolean locked) {
        return setPrefValue(R.string.prefKey_is_app_settings_locked, locked);
    }

    public boolean isAddAlbumLocked() {
        return mPref.getBoolean(getString(R.string.prefKey_is_add_album_locked), false);
    }

    public PreferenceHelper setAddAlbumLocked(boolean locked) {
        return setPrefValue(R.string.prefKey_is_add_album_locked, locked);
    }

    public boolean isRenameItemLocked() {
        return mPref.getBoolean(getString(R.string.prefKey_is_rename_item_locked), false);
    }

    public PreferenceHelper setRenameItemLocked(boolean locked) {
        return setPrefValue(R.string.prefKey_is_rename_item_locked, locked);
    }

    public boolean isMoveItemLocked() {
        return mPref.getBoolean(getString(R.string.prefKey_is_move_item_locked), false);
    }

    public PreferenceHelper setMoveItemLocked(boolean locked) {
        return setPrefValue(R.string.prefKey_is_move_item_locked, locked);
    }

    public boolean isDeleteItemLocked() {
        return mPref.getBoolean(getString(R.string.prefKey_is_delete_item_locked), true);
    }

    public PreferenceHelper setDeleteItemLocked(boolean locked) {
        return setPrefValue(R.string.prefKey_is_delete_item_locked, locked);
    }

    public boolean isRestoreItemLocked() {
        return mPref.getBoolean(getString(R.string.prefKey_is_restore_item_locked), false);
    }

    public PreferenceHelper setRestoreItemLocked(boolean locked) {
        return setPrefValue(R.string.prefKey_is_restore_item_locked, locked);
    }

    /**
     * Returns display text, not the raw stored value. A missing or empty date gives the
     * Not_exported_yet string. Otherwise the result is the Last_exported_at string, a space and
     * the stored date.
     */
    public String getLastExportResetKeyDate() {
        String date = mPref.getString(getString(R.string.prefKey_last_export_reset_key_date), null);

        if (C.isEmptyString(date)) {
            date = getString(R.string.Not_exported_yet);
        } else {
            date = getString(R.string.Last_exported_at) + " " + date;
        }

        return date;
    }

    public PreferenceHelper setLastExportResetKeyDate(String date) {
        return setPrefValue(R.string.prefKey_last_export_reset_key_date, date);
    }

    /**
     * Formats the master key's stored date the same way getLastExportResetKeyDate formats the
     * reset key's date.
     */
    public String getLastExportMasterKeyDate() {
        String date = mPref.getString(getString(R.string.prefKey_last_export_master_key_date), null);

        if(C.isEmptyString(date)){
            date = getString(R.string.Not_exported_yet);
        } else {
            date = getString(R.string.Last_exported_at) + " " + date;
        }

        return date;
    }

    public PreferenceHelper setLastExportMasterKeyDate(String date) {
        return setPrefValue(R.string.prefKey_last_export_master_key_date, date);
    }
}
