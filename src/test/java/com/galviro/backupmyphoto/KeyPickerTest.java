/*
 * Drives the key picker screen through Robolectric for its two key types and its hidden-file
 * setting. Each test writes a key file into the export folder and opens the picker with a type. It
 * then browses the grid to the file and confirms the dialog that follows. Finally it checks the
 * app serial or login in the database, the toast and any started activity. setUp gives the
 * database an app serial, and every key is built from it.
 */
package com.galviro.backupmyphoto;

import static com.galviro.backupmyphoto.TestUtil.click;
import static com.galviro.backupmyphoto.TestUtil.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.GridView;
import android.widget.TextView;

import com.galviro.backupmyphoto.base.BaseGridFragment;
import com.galviro.backupmyphoto.fragment.PickerKeyFragment;
import com.galviro.backupmyphoto.service.BackupServiceTest;
import com.galviro.backupmyphoto.util.C;
import com.galviro.backupmyphoto.util.DatabaseHelper;
import com.galviro.backupmyphoto.util.EncryptHelper;
import com.galviro.backupmyphoto.util.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class KeyPickerTest {

    private static final String TAG = PickerKeyFragment.TAG;

    private Context mContext;
    private DatabaseHelper mDb;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mDb = new DatabaseHelper(mContext);
        TestUtil.mountStorage();
        // The keys below are built from this serial.
        mDb.initAppSerial();
    }

    private static File writeKey(String name, String content) throws Exception {
        // Keys go in the export folder, and an existing file of the same name is overwritten.
        File key = new File(C.getExportFolder(), name);
        FileWriter out = new FileWriter(key);
        out.write(content);
        out.close();
        return key;
    }

    private PickerKeyActivity open(int type) {
        Bundle args = new Bundle();
        // The type travels in a bundle under ARG, which is where the picker reads it.
        args.putInt(PickerKeyActivity.ARG_PICKER_KEY_TYPE, type);
        Intent intent = new Intent(mContext, PickerKeyActivity.class).setAction(C.ACTION_CALL_FROM_PARENT)
                .putExtra(PickerKeyActivity.ARG, args);
        return Robolectric.buildActivity(PickerKeyActivity.class, intent).setup().get();
    }

    private static GridView shownGrid(PickerKeyActivity activity) throws Exception {
        final BaseGridFragment fragment =
                (BaseGridFragment) activity.getSupportFragmentManager().findFragmentByTag(TAG);
        // Waits for both the shown grid and an attached adapter, since showing the grid and
        // attaching the adapter are separate steps.
        waitFor(() -> fragment.isGridShown() && fragment.getGridView().getAdapter() != null);
        return fragment.getGridView();
    }

    /** Browses from where the picker starts to the key file, as a user would, and confirms it. */
    private static void pickAndConfirm(PickerKeyActivity activity, File key) throws Exception {
        File current = Environment.getExternalStorageDirectory();
        // Climbs until the key lies under the current folder. The trailing separator stops a
        // sibling such as /sdcard2 from matching /sdcard.
        while (!key.getAbsolutePath().startsWith(current.getAbsolutePath() + File.separator)) {
            shadowOf(activity).clickMenuItem(R.id.action_up_one_level);
            current = current.getParentFile();
            final File expected = current;
            // Each climb waits until the path text shows the parent folder.
            waitFor(() -> ((TextView) activity.findViewById(R.id.textView_CurrentPath)).getText().toString()
                    .equals(expected.getAbsolutePath()));
        }
        // Example: from /a with the key at /a/b/k.key, the rest is b/k.key, so b is tapped and
        // then k.key.
        String rest = key.getAbsolutePath().substring(current.getAbsolutePath().length() + 1);
        for (String name : rest.split(File.separator)) {
            GridView grid = shownGrid(activity);
            TestUtil.tap(grid, TestUtil.titles(grid).indexOf(name));
        }
        // Tapping the file opens a confirm dialog, and its OK applies the key.
        click(TestUtil.latestDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void masterKeyRestoresTheSerialSoOldBackupsOpen() throws Exception {
        // Keeps the serial, backs up a photo under it and writes a master key holding it, then
        // sets a new serial as a reinstall would.
        String serial = mDb.getAppSerial();
        File photo = TestUtil.writeImage(new File(Environment.getExternalStorageDirectory(), "DCIM/a.jpg"));
        byte[] original = Files.readAllBytes(photo.toPath());
        BackupServiceTest.backup(mContext, new ArrayList<Integer>(), false, photo.getPath());
        File key = writeKey("bmp_master.key", EncryptHelper.getEncryptedAppSerial(serial));
        mDb.setAppSerial(EncryptHelper.getMD5String("after a reinstall"));

        PickerKeyActivity activity = open(PickerKeyActivity.TYPE_MASTER_KEY);
        pickAndConfirm(activity, key);

        // Applying the master key brings the old serial back, reports success and moves on to
        // MainActivity. The old archive then unzips to the original bytes.
        assertEquals(serial, mDb.getAppSerial());
        assertEquals(mContext.getString(R.string.Restore_completed), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        File archive = C.getBackupDataFolder(mContext).listFiles()[0];
        assertArrayEquals(original, BackupServiceTest.unzip(archive, mDb.getAppSerial(), "a.jpg"));
    }

    @Test
    public void resetKeyRemovesTheLoginOnlyWhenItMatches() throws Exception {
        mDb.createUser(C.LOGIN_TYPE_PIN, "123456");
        // A reset key built with a login key other than the real one is refused, and the PIN login
        // stays.
        File wrong = writeKey("bmp_reset.key", EncryptHelper.getExportKeyString(mDb.getAppSerial(), "other"));

        PickerKeyActivity activity = open(PickerKeyActivity.TYPE_RESET_KEY);
        pickAndConfirm(activity, wrong);
        assertEquals(mContext.getString(R.string.Invalid_key), shadowOf(TestUtil.latestDialog()).getTitle());
        assertEquals(C.LOGIN_TYPE_PIN, mDb.getLoginType());

        // Rewrites the same file with the real login key, and applying it sets the login type to
        // 0.
        File right = writeKey("bmp_reset.key", EncryptHelper.getExportKeyString(mDb.getAppSerial(), mDb.getLoginKey()));
        activity = open(PickerKeyActivity.TYPE_RESET_KEY);
        pickAndConfirm(activity, right);
        assertEquals(0, mDb.getLoginType());
        assertEquals(mContext.getString(R.string.Reset_PIN_or_password_succeed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showHiddenAppliesToTheFirstListing() throws Exception {
        File start = Environment.getExternalStorageDirectory();
        new File(start, ".hidden.key").createNewFile();
        new File(start, "shown.key").createNewFile();
        // The preference is set before the screen opens, so the very first listing must include
        // the dot file.
        new PreferenceHelper(mContext).setShowHiddenFileEnabled(true);

        PickerKeyActivity activity = open(PickerKeyActivity.TYPE_RESET_KEY);

        assertTrue(TestUtil.titles(shownGrid(activity)).contains(".hidden.key"));
    }
}
