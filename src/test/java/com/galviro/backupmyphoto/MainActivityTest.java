/*
 * Tests the home screen under Robolectric. It covers the button state with storage mounted or
 * unmounted, the first-run welcome and getting-started dialogs, the three backup sources, the menu
 * actions, forwarding photos shared from other apps, the progress dialog tied to a bound
 * BackupService, and how Up leaves each screen. Tests that are not about the hints mark them seen
 * first in the default shared preferences. Otherwise the welcome dialog would be the latest dialog
 * when they look for their own. start() builds the activity and idles, so dialogs and started
 * intents can be read right after.
 */
package com.galviro.backupmyphoto;

import static com.galviro.backupmyphoto.TestUtil.click;
import static com.galviro.backupmyphoto.TestUtil.clickRow;
import static com.galviro.backupmyphoto.TestUtil.idle;
import static com.galviro.backupmyphoto.TestUtil.latestDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galviro.backupmyphoto.service.BackupService;
import com.galviro.backupmyphoto.util.C;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // Storage is mounted for every test; the unmounted test overrides the state after this.
        TestUtil.mountStorage();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * commit writes synchronously, so both flags are stored before the activity reads them. The
     * welcome test reads these keys with a default of true, and with no flags saved the welcome
     * dialog appears.
     */
    private void hintsSeen() {
        prefs().edit().putBoolean(mContext.getString(R.string.prefKey_show_welcome_hint), false)
                .putBoolean(mContext.getString(R.string.prefKey_show_getting_started_hint), false).commit();
    }

    /**
     * Builds the activity with no intent, then idles once so work it posted during start has run.
     */
    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    @Test
    public void startShowsEnabledButtons() {
        hintsSeen();
        MainActivity activity = start();

        assertTrue(((Button) activity.findViewById(R.id.button_Backup)).isEnabled());
        assertTrue(((Button) activity.findViewById(R.id.button_Restore)).isEnabled());
    }

    @Test
    public void unmountedStorageDisablesButtons() {
        hintsSeen();
        // Set after setUp mounted storage, so start() sees the unmounted state, disables both
        // buttons and toasts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        MainActivity activity = start();

        assertFalse(((Button) activity.findViewById(R.id.button_Backup)).isEnabled());
        assertFalse(((Button) activity.findViewById(R.id.button_Restore)).isEnabled());
        assertEquals(mContext.getString(R.string.sdcard_unmounted_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void welcomeThenGettingStartedOnFirstStartOnly() {
        start();
        AlertDialog welcome = latestDialog();
        CheckBox optOut = (CheckBox) welcome.findViewById(R.id.checkBox_Opt);
        assertEquals(mContext.getString(R.string.Do_not_show_this_messsage_again), optOut.getText().toString());

        // One tick on the opt-out box clears both hint preferences, not only the welcome one, as
        // the two checks below show.
        optOut.performClick();
        click(welcome, DialogInterface.BUTTON_POSITIVE);

        assertFalse(prefs().getBoolean(mContext.getString(R.string.prefKey_show_welcome_hint), true));
        assertFalse(prefs().getBoolean(mContext.getString(R.string.prefKey_show_getting_started_hint), true));

        AlertDialog help = latestDialog();
        // Confirming the welcome opens a second, different dialog straight away.
        assertTrue(help != welcome && help.isShowing());
        WebView page = (WebView) help.findViewById(R.id.webView_Content);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Back up"));
        // Expects a literal newline between two words in the loaded page data.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("folder\nsuch"));

        click(help, DialogInterface.BUTTON_POSITIVE);
        start();
        // With both hints off, a new start shows no dialog, so the latest one is still the old
        // help dialog.
        assertTrue(latestDialog() == help);
    }

    @Test
    public void backupFromOpensEachPicker() {
        hintsSeen();
        // Ordered like the rows of the backup source list: row i must open pickers[i].
        Class<?>[] pickers = { PickerPhotoMediaActivity.class, PickerPhotoShortcutActivity.class,
                PickerPhotoStorageActivity.class };

        for (int i = 0; i < pickers.length; i++) {
            // Each row gets a fresh home screen, so its started intent is read from a fresh queue.
            MainActivity activity = start();
            activity.findViewById(R.id.button_Backup).performClick();
            idle();
            AlertDialog list = latestDialog();
            assertEquals(3, list.getListView().getCount());

            clickRow(list.getListView(), i);

            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(pickers[i].getName(), intent.getComponent().getClassName());
            // Building the picker from the captured intent proves it starts from exactly what home
            // sends.
            Robolectric.buildActivity(pickers[i].asSubclass(android.app.Activity.class), intent).setup();
            idle();
        }
    }

    @Test
    public void menuAndRestoreButton() {
        hintsSeen();
        MainActivity activity = start();

        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_restore_app_master_key));
        Intent keyPicker = shadowOf(activity).getNextStartedActivity();
        assertEquals(PickerKeyActivity.class.getName(), keyPicker.getComponent().getClassName());
        assertEquals(PickerKeyActivity.TYPE_MASTER_KEY,
                keyPicker.getBundleExtra(PickerKeyActivity.ARG).getInt(PickerKeyActivity.ARG_PICKER_KEY_TYPE));

        // No app resolves the market or share intents yet, so rate and share toast instead of
        // starting anything.
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        assertEquals(mContext.getString(R.string.No_market_app_found), ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.action_share);
        assertEquals(mContext.getString(R.string.No_app_available_to_share_with), ShadowToast.getTextOfLatestToast());

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.galviro.backupmyphoto"));
        // Once a resolver is registered for each intent, the same items start them: rate sends the
        // market URI, and share wraps its intent in a chooser.
        shadowOf(mContext.getPackageManager()).addResolveInfoForIntent(market, new ResolveInfo());
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        shadowOf(mContext.getPackageManager()).addResolveInfoForIntent(send, new ResolveInfo());

        shadowOf(activity).clickMenuItem(R.id.action_rate);
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());
        shadowOf(activity).clickMenuItem(R.id.action_share);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(activity).clickMenuItem(R.id.action_getting_started);
        idle();
        assertNotNull(latestDialog().findViewById(R.id.webView_Content));

        // Restore goes through LoginActivity rather than straight to the backup manager.
        activity.findViewById(R.id.button_Restore).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sharedPhotosGoToReceiverPicker() throws Exception {
        hintsSeen();
        File root = TestUtil.mountStorage();
        ArrayList<Uri> photos = new ArrayList<Uri>();
        photos.add(Uri.fromFile(TestUtil.writeImage(new File(root, "DCIM/a.jpg"))));
        photos.add(Uri.fromFile(TestUtil.writeImage(new File(root, "DCIM/b.jpg"))));
        // A multi-share of two image URIs under EXTRA_STREAM.
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, photos);

        // Launched with the share, home forwards the same URI list to the receiver picker and
        // finishes itself.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, send).setup().get();

        Intent forwarded = shadowOf(activity).getNextStartedActivity();
        assertEquals(PickerPhotoReceiverActivity.class.getName(), forwarded.getComponent().getClassName());
        assertEquals(photos, forwarded.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void progressOfARunningBackup() throws Exception {
        hintsSeen();
        File photo = TestUtil.writeImage(new File(TestUtil.mountStorage(), "DCIM/a.jpg"));
        Intent work = new Intent(mContext, BackupService.class)
                .putExtra(BackupService.ARG_AR_STR_FILE_PATHS, new String[] { photo.getPath() });
        // Only create() runs here. The work starts later with startCommand, so the test can see
        // the state before any work runs.
        ServiceController<BackupService> service = Robolectric.buildService(BackupService.class, work).create();
        // Makes a bind by this component name return this service's own binder, so home attaches
        // to the instance the test drives.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(mContext, BackupService.class), service.get().onBind(work));

        MainActivity activity = start();

        Button backup = (Button) activity.findViewById(R.id.button_Backup);
        // With the service bound, Backup is already disabled and the progress dialog shows before
        // any work runs.
        assertFalse(backup.isEnabled());
        AlertDialog progress = latestDialog();
        assertTrue(progress.isShowing());

        // Delivers the work intent with flags 0 and start id 1.
        service.startCommand(0, 1);
        // Polls instead of asserting once: the service has to stop and Backup has to come back
        // enabled.
        TestUtil.waitFor(() -> !BackupService.isRunning() && backup.isEnabled());

        assertFalse(progress.isShowing());
        // The dialog keeps its last state: the message names a.jpg, and one file gives a maximum
        // of 1.
        assertEquals("processing a.jpg",
                ((TextView) progress.findViewById(R.id.textView_Message)).getText().toString());
        assertEquals(1, ((ProgressBar) progress.findViewById(R.id.progressBar_Progress)).getMax());
        assertEquals(mContext.getString(R.string.Backup_completed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upReturnsTheWayTheScreenWasOpened() throws Exception {
        // An empty bundle under ARG. Opened from home with ACTION_CALL_FROM_PARENT, the picker
        // finishes on Up.
        Bundle args = new Bundle();
        Intent fromHome = new Intent(mContext, PickerPhotoStorageActivity.class)
                .setAction(C.ACTION_CALL_FROM_PARENT).putExtra(PickerPhotoStorageActivity.ARG, args);
        PickerPhotoStorageActivity picker = Robolectric.buildActivity(PickerPhotoStorageActivity.class, fromHome).setup().get();
        shadowOf(picker).clickMenuItem(android.R.id.home);
        assertTrue(picker.isFinishing());

        Intent shared = new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM,
                Uri.fromFile(TestUtil.writeImage(new File(TestUtil.mountStorage(), "DCIM/a.jpg"))));
        // The share goes to the receiver directly, and from there Up starts MainActivity.
        shared.setClass(mContext, PickerPhotoReceiverActivity.class);
        PickerPhotoReceiverActivity receiver = Robolectric.buildActivity(PickerPhotoReceiverActivity.class, shared).setup().get();
        shadowOf(receiver).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(),
                shadowOf(receiver).getNextStartedActivity().getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(mContext, SettingsActivity.class).setAction(C.ACTION_CALL_FROM_PARENT)).setup().get();
        shadowOf(settings).clickMenuItem(android.R.id.home);
        // Settings opened from home answers Up with RESULT_OK and finishes.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertTrue(settings.isFinishing());
    }
}
