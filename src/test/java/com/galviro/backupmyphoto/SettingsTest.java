/*
 * Checks the settings screen end to end under Robolectric by opening the real activity, tapping
 * preferences through its list and clicking the dialogs that appear. Each test then checks the
 * result in the database, the preferences, the exported files or the next started activity. setUp
 * gives every test mounted storage and an app serial first, and tearDown clears the running flag
 * and timer that BackupService and C hold, so one test's state does not reach the next. Backup
 * data for the broken-backup test comes from BackupServiceTest.backup, so the service and the
 * settings screen share one folder and one serial.
 */
package com.galviro.backupmyphoto;

import static com.galviro.backupmyphoto.TestUtil.click;
import static com.galviro.backupmyphoto.TestUtil.clickRow;
import static com.galviro.backupmyphoto.TestUtil.idle;
import static com.galviro.backupmyphoto.TestUtil.latestDialog;
import static com.galviro.backupmyphoto.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galviro.backupmyphoto.service.BackupService;
import com.galviro.backupmyphoto.service.BackupServiceTest;
import com.galviro.backupmyphoto.util.C;
import com.galviro.backupmyphoto.util.DatabaseHelper;
import com.galviro.backupmyphoto.util.EncryptHelper;
import com.galviro.backupmyphoto.util.PreferenceHelper;
import com.galviro.backupmyphoto.util.ZipHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Context mContext;
    private DatabaseHelper mDb;
    private PreferenceHelper mPrefs;
    private File mRoot;

    /**
     * Runs before every test. The serial must exist before any test exports keys or zips an
     * archive, because both depend on it.
     */
    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mDb = new DatabaseHelper(mContext);
        mPrefs = new PreferenceHelper(mContext);
        mRoot = TestUtil.mountStorage();
        mDb.initAppSerial();
    }

    /**
     * BackupService and C keep their state statically, so a service or timer left over would still
     * be running when the next test starts.
     */
    @After
    public void tearDown() {
        BackupService.stopRunning();
        C.stopTimer();
    }

    /**
     * Opens the screen the way another screen of the app does, with the call-from-parent action.
     * setup() then takes the activity through create, start and resume so its preference list is
     * built.
     */
    private ActivityController<SettingsActivity> settings() {
        Intent intent = new Intent(mContext, SettingsActivity.class).setAction(C.ACTION_CALL_FROM_PARENT);
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    }

    /** Taps the preference with the given key in the settings list, as a user would. */
    private Preference tapPreference(SettingsActivity activity, int keyId) {
        // Looks the preference up by object identity and clicks every list row that holds it, so
        // the screen's own click handling runs, not just the preference's. If no row matches,
        // nothing is clicked and the preference is still returned.
        Preference preference = activity.findPreference(mContext.getString(keyId));
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                idle();
            }
        }
        return preference;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /**
     * Creating a PIN user turns the settings lock on. The settings menu item must then show the
     * PIN dialog first, and only the right PIN leads to SettingsActivity being started.
     */
    @Test
    public void backupManagerOpensSettingsAfterTheLoginWhenLocked() {
        mDb.createUser(C.LOGIN_TYPE_PIN, "123456");
        assertTrue(mPrefs.isAppSettingsLocked());
        BackupManagerActivity manager = Robolectric.buildActivity(BackupManagerActivity.class,
                new Intent(mContext, BackupManagerActivity.class).setAction(C.ACTION_CALL_FROM_PARENT)).setup().get();

        shadowOf(manager).clickMenuItem(R.id.action_setting);
        idle();
        AlertDialog login = latestDialog();
        ((EditText) login.findViewById(R.id.editText_EnterPin)).setText("123456");
        click(login, DialogInterface.BUTTON_POSITIVE);

        assertEquals(SettingsActivity.class.getName(),
                shadowOf(manager).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The login-method preference starts LoginActivity with the from-settings extra rather than
     * changing anything in place.
     */
    @Test
    public void loginMethodOpensTheLoginFromSettings() {
        SettingsActivity activity = settings().get();
        tapPreference(activity, R.string.prefKey_login_method);

        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.hasExtra(LoginActivity.EXTRA_CALL_FROM_SETTINGS));
    }

    /**
     * Without a user the reset-key preference is disabled. The screen is rebuilt after createUser
     * so it reads the new login state again.
     */
    @Test
    public void exportsTheResetKeyOnlyWithALoginAndTheMasterKey() throws Exception {
        SettingsActivity activity = settings().get();
        assertFalse(activity.findPreference(mContext.getString(R.string.prefKey_export_reset_key)).isEnabled());
        mDb.createUser(C.LOGIN_TYPE_PIN, "123456");
        activity = settings().get();

        Preference reset = tapPreference(activity, R.string.prefKey_export_reset_key);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // The reset key file holds the MD5 string of the app serial followed by the login key, so
        // the test rebuilds that value from the database to compare.
        String resetKey = read(new File(C.getExportFolder(), "bmp_reset.key"));
        assertEquals(EncryptHelper.getMD5String(mDb.getAppSerial() + mDb.getLoginKey()), resetKey);
        assertTrue(reset.getSummary().toString().startsWith(mContext.getString(R.string.Last_exported_at)));

        Preference master = tapPreference(activity, R.string.prefKey_export_master_key);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // The master key file decrypts back to the app serial. A successful export also shows a
        // toast and puts the last-export prefix into the preference's summary.
        String masterKey = read(new File(C.getExportFolder(), "bmp_master.key"));
        assertEquals(mDb.getAppSerial(), EncryptHelper.getDecryptedAppSerial(masterKey));
        assertEquals(mContext.getString(R.string.Key_exported), ShadowToast.getTextOfLatestToast());
        assertTrue(master.getSummary().toString().startsWith(mContext.getString(R.string.Last_exported_at)));
    }

    /**
     * Lock functions stay disabled until a login exists, so the screen is reopened after the PIN
     * user is created.
     */
    @Test
    public void lockFunctionsAndNotificationsStoreEachChoice() {
        SettingsActivity activity = settings().get();
        assertFalse(activity.findPreference(mContext.getString(R.string.prefKey_lock_functions)).isEnabled());
        mDb.createUser(C.LOGIN_TYPE_PIN, "123456");
        activity = settings().get();

        tapPreference(activity, R.string.prefKey_lock_functions);
        // Each row click changes one choice and the value is stored at once. Afterwards the
        // settings lock that createUser turned on is off, albums and restore are locked, and
        // rename stays unlocked.
        clickRow(latestDialog().getListView(), 0);
        clickRow(latestDialog().getListView(), 1);
        clickRow(latestDialog().getListView(), 5);
        assertFalse(mPrefs.isAppSettingsLocked());
        assertTrue(mPrefs.isAddAlbumLocked());
        assertTrue(mPrefs.isRestoreItemLocked());
        assertFalse(mPrefs.isRenameItemLocked());

        // One click on row 1 leaves notifications after backup on and after restore off.
        tapPreference(activity, R.string.prefKey_notifications);
        clickRow(latestDialog().getListView(), 1);
        assertTrue(mPrefs.showNotificationAfterBackup());
        assertFalse(mPrefs.showNotificationAfterRestore());
    }

    /**
     * Picking row 3 stores 60000 ms and writes the summary as "1 minute" plus the after-background
     * text. Row 0 stores 0, and the summary then reads as never logging out.
     */
    @Test
    public void autoLogoutSetsTheIntervalTheSecuredScreensRead() {
        SettingsActivity activity = settings().get();

        Preference logout = tapPreference(activity, R.string.prefKey_auto_logout);
        clickRow(latestDialog().getListView(), 3);
        assertEquals(60000, mPrefs.getLogoutTimeInterval());
        assertEquals("1 minute " + mContext.getString(R.string.after_app_moved_to_background), logout.getSummary());

        tapPreference(activity, R.string.prefKey_auto_logout);
        clickRow(latestDialog().getListView(), 0);
        assertEquals(0, mPrefs.getLogoutTimeInterval());
        assertEquals(mContext.getString(R.string.Never_auto_logout), logout.getSummary());
    }

    @Test
    public void importsAndClearsBrokenBackups() throws Exception {
        File photo = TestUtil.writeImage(new File(mRoot, "DCIM/kept.jpg"));
        BackupServiceTest.backup(mContext, new ArrayList<Integer>(), false, photo.getPath());
        File orphanPhoto = TestUtil.writeImage(new File(mRoot, "DCIM/orphan.jpg"));
        File orphan = new File(C.getBackupDataFolder(mContext), "orphan");
        assertTrue(new ZipHelper().zipFile(orphanPhoto, orphan, mDb.getAppSerial()));
        SettingsActivity activity = settings().get();

        tapPreference(activity, R.string.prefKey_import_broken_backups);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // The import runs off the main thread, so the test polls until the dialog message shows 1
        // success and 0 failures. The kept archive already has its row, so only the orphan is
        // imported.
        waitFor(() -> ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString()
                .equals(mContext.getString(R.string.Import_completed_success_x_failure_x, 1, 0)));
        // The imported row keeps the archive's name as its fake name and the real name from inside
        // the zip. Deleting that row by id also removes the archive file.
        Cursor row = mDb.getBackupFileByFakeName("orphan");
        assertEquals("orphan.jpg", row.getString(2));
        mDb.deleteBackupFileById(row.getLong(0));
        assertFalse(orphan.exists());

        // The orphan is zipped again to make a new broken backup for the clear step. Clearing
        // shows a progress dialog with the delete title and finishes with a toast.
        assertTrue(new ZipHelper().zipFile(orphanPhoto, orphan, mDb.getAppSerial()));
        tapPreference(activity, R.string.prefKey_clear_broken_backups);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(mContext.getString(R.string.Delete_broken_backups),
                shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getTitle());
        waitFor(() -> mContext.getString(R.string.Delete_completed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(orphan.exists());
        // Only the kept archive is left, which shows that clearing removed the file with no row
        // and kept the one that had a row.
        assertEquals(1, C.getBackupDataFolder(mContext).list().length);
    }

    @Test
    public void aboutRateShareAndGettingStarted() {
        SettingsActivity activity = settings().get();

        // Before any resolve info is registered, no app can handle the rate or share intents, so
        // each tap only shows a toast.
        tapPreference(activity, R.string.prefKey_about);
        assertEquals(mContext.getString(R.string.about_app),
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        tapPreference(activity, R.string.prefKey_rate_this_app);
        assertEquals(mContext.getString(R.string.No_market_app_found), ShadowToast.getTextOfLatestToast());
        tapPreference(activity, R.string.prefKey_share_this_app);
        assertEquals(mContext.getString(R.string.No_app_available_to_share_with), ShadowToast.getTextOfLatestToast());

        // Registering a resolve info for the exact intents makes them resolvable. The same taps
        // then start a view intent with the market scheme and a chooser for sharing.
        shadowOf(mContext.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.galviro.backupmyphoto")),
                new ResolveInfo());
        shadowOf(mContext.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), new ResolveInfo());
        tapPreference(activity, R.string.prefKey_rate_this_app);
        assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());
        tapPreference(activity, R.string.prefKey_share_this_app);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        tapPreference(activity, R.string.prefKey_getting_started);
        assertTrue(latestDialog().findViewById(R.id.webView_Content) != null);
    }

    @Test
    public void returnsHomeWhileABackupRunsAndSetsOkOnBack() {
        // Creating the service is enough for SettingsActivity to send the user back to
        // MainActivity as soon as it opens. stopRunning clears that state so the second screen
        // opens normally.
        Robolectric.buildService(BackupService.class).create();
        SettingsActivity running = settings().get();
        assertEquals(MainActivity.class.getName(),
                shadowOf(running).getNextStartedActivity().getComponent().getClassName());
        BackupService.stopRunning();

        SettingsActivity activity = settings().get();
        // Back finishes the screen with RESULT_OK so the screen that opened it gets a result.
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
