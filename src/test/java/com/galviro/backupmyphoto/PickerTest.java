/*
 * Runs each photo picker under Robolectric: MediaStore albums, folder shortcuts, storage browsing
 * and photos shared in from another app. Most tests end in confirmBackup, which presses Backup,
 * waits for the confirm dialog's OK and checks the BackupService intent against the expected
 * files. Files are written under the storage root that setUp mounts. The MediaStore picker reads
 * rows added through MediaStoreRows. TestUtil helpers wait for a fragment's grid to reach a row
 * count, tap a row to open it, and tick a row's selector to toggle its check.
 */
package com.galviro.backupmyphoto;

import static com.galviro.backupmyphoto.TestUtil.click;
import static com.galviro.backupmyphoto.TestUtil.idle;
import static com.galviro.backupmyphoto.TestUtil.latestDialog;
import static com.galviro.backupmyphoto.TestUtil.tap;
import static com.galviro.backupmyphoto.TestUtil.tick;
import static com.galviro.backupmyphoto.TestUtil.waitFor;
import static com.galviro.backupmyphoto.TestUtil.waitForGrid;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.galviro.backupmyphoto.fragment.PickerPhotoMediaFragment;
import com.galviro.backupmyphoto.fragment.PickerPhotoReceiverFragment;
import com.galviro.backupmyphoto.fragment.PickerPhotoShortcutFragment;
import com.galviro.backupmyphoto.fragment.PickerPhotoStorageFragment;
import com.galviro.backupmyphoto.service.BackupService;
import com.galviro.backupmyphoto.util.C;
import com.galviro.backupmyphoto.util.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PickerTest {

    private Context mContext;
    private File mRoot;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mRoot = TestUtil.mountStorage();
    }

    /**
     * Backup on the picker, OK once the size check enabled it, with the delete-source box as given;
     * returns the service intent after checking the sizes shown and the paths sent.
     */
    static Intent confirmBackup(Activity activity, boolean deleteSource, File... files) throws Exception {
        View backup = activity.findViewById(R.id.button_Ok);
        // The button must already be visible before it is clicked.
        assertEquals(View.VISIBLE, backup.getVisibility());
        backup.performClick();
        idle();
        final AlertDialog confirm = latestDialog();
        waitFor(() -> confirm.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // The expected total is the sum of the file lengths in the form the dialog shows; for
        // example, files of 1000 and 2000 bytes are checked as the readable form of 3000.
        long size = 0;
        for (File file : files) {
            size += file.length();
        }
        String message = ((TextView) confirm.findViewById(R.id.textView_Message)).getText().toString();
        // Passing the message first makes a failure print the dialog's text.
        assertTrue(message, message.contains(C.getReadableFileSize(size)));
        if (deleteSource) {
            confirm.findViewById(R.id.checkBox_DeleteSource).performClick();
        }
        click(confirm, DialogInterface.BUTTON_POSITIVE);

        // The backup is launched as a started service, not as an activity.
        Intent intent = shadowOf(activity).getNextStartedService();
        assertEquals(BackupService.class.getName(), intent.getComponent().getClassName());
        String[] paths = intent.getStringArrayExtra(BackupService.ARG_AR_STR_FILE_PATHS);
        // The length check rules out extra paths, and each file is then looked up by absolute
        // path, so order is not checked.
        assertEquals(files.length, paths.length);
        for (File file : files) {
            assertTrue(Arrays.asList(paths).contains(file.getAbsolutePath()));
        }
        // The default is the opposite of the expected value, so a missing extra fails instead of
        // passing by default.
        assertEquals(deleteSource, intent.getBooleanExtra(BackupService.ARG_BOOL_DELETE_SOURCE, !deleteSource));
        // Confirming the backup finishes the picker.
        assertTrue(activity.isFinishing());
        return intent;
    }

    @Test
    public void mediaAlbumsBackUpCheckedPhotos() throws Exception {
        // Installed before the activity starts so that its first query reaches these rows.
        MediaStoreRows media = MediaStoreRows.install();
        File a = TestUtil.writeImage(new File(mRoot, "DCIM/Camera/a.jpg"));
        File b = TestUtil.writeImage(new File(mRoot, "DCIM/Camera/b.jpg"));
        File c = TestUtil.writeImage(new File(mRoot, "Pictures/Shots/c.jpg"));
        // Bucket ids group the rows: a and b form album 1 and c forms album 2, giving two album
        // tiles.
        media.add(a, 1, "Camera");
        media.add(b, 1, "Camera");
        media.add(c, 2, "Shots");

        PickerPhotoMediaActivity activity = Robolectric.buildActivity(PickerPhotoMediaActivity.class).setup().get();
        // Tapping the first album shows its two photos in the same fragment's grid.
        GridView albums = waitForGrid(activity, PickerPhotoMediaFragment.TAG, 2);
        tap(albums, 0);
        GridView photos = waitForGrid(activity, PickerPhotoMediaFragment.TAG, 2);
        tick(photos, 0);
        tick(photos, 1);

        confirmBackup(activity, true, a, b);
    }

    @Test
    public void mediaAlbumsBackUpTheImagesOfCheckedAlbums() throws Exception {
        MediaStoreRows media = MediaStoreRows.install();
        File a = TestUtil.writeImage(new File(mRoot, "DCIM/Camera/a.jpg"));
        File c = TestUtil.writeImage(new File(mRoot, "Pictures/Shots/c.jpg"));
        // notes.txt sits in the Shots folder but is never sent, because only c is expected.
        new File(mRoot, "Pictures/Shots/notes.txt").createNewFile();
        media.add(a, 1, "Camera");
        media.add(c, 2, "Shots");
        // Holds every query until the countDown below, so the clear-cache dialog is confirmed
        // while the album list is still waiting.
        media.gate = new CountDownLatch(1);
        // A marker file in the list cache that clearing the cache must delete.
        File stale = new File(C.getCacheFolder(mContext, false, C.CACHE_FOLDER_LIST), "stale");
        assertTrue(stale.createNewFile());

        PickerPhotoMediaActivity activity = Robolectric.buildActivity(PickerPhotoMediaActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_clear_cache);
        idle();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(stale.exists());
        // Releasing the gate lets the held query finish, and the two albums then appear.
        media.gate.countDown();
        GridView albums = waitForGrid(activity, PickerPhotoMediaFragment.TAG, 2);
        // Ticking the Shots album selects its image c as a whole.
        tick(albums, 1);

        confirmBackup(activity, false, c);
    }

    @Test
    public void shortcutsOpenStorageOrSayTheFolderIsMissing() throws Exception {
        // Creates the public DCIM folder so the first shortcut has a target.
        File camera = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        camera.mkdirs();
        ActivityController<PickerPhotoShortcutActivity> screen =
                Robolectric.buildActivity(PickerPhotoShortcutActivity.class).setup();
        PickerPhotoShortcutActivity turned = screen.get();
        waitForGrid(turned, PickerPhotoShortcutFragment.TAG, 4);
        // recreate() runs a configuration change, so the grid must be rebuilt for the new activity
        // instance.
        screen.recreate();
        PickerPhotoShortcutActivity activity = screen.get();
        GridView shortcuts = waitForGrid(activity, PickerPhotoShortcutFragment.TAG, 4);
        // Row views must belong to the new activity, not the destroyed one.
        assertTrue(TestUtil.row(shortcuts, 0).getContext() != turned);

        // Shortcut 0 opens storage at DCIM, passed as a path string inside the ARG bundle.
        tap(shortcuts, 0);
        Intent storage = shadowOf(activity).getNextStartedActivity();
        assertEquals(PickerPhotoStorageActivity.class.getName(), storage.getComponent().getClassName());
        assertEquals(camera.getAbsolutePath(),
                storage.getBundleExtra(PickerPhotoStorageActivity.ARG).getString(PickerPhotoStorageActivity.ARG_STR_CURRENT_PATH));
        Robolectric.buildActivity(PickerPhotoStorageActivity.class, storage).setup();

        // Deletes the Downloads folder that shortcut 2 points at, so tapping it starts nothing and
        // shows a toast.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).delete();
        tap(shortcuts, 2);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertEquals(mContext.getString(R.string.Folder_not_exists), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storageBrowsesFoldersAndImagesThenBacksUp() throws Exception {
        File browse = new File(mRoot, "Browse");
        // The fixture holds a folder with one image, an empty folder, two visible images, a hidden
        // image and a text file.
        TestUtil.writeImage(new File(browse, "Trip/x.jpg"));
        new File(browse, "Empty").mkdirs();
        File a = TestUtil.writeImage(new File(browse, "a.png"));
        File b = TestUtil.writeImage(new File(browse, "b.jpg"));
        TestUtil.writeImage(new File(browse, ".secret.jpg"));
        new File(browse, "notes.txt").createNewFile();
        Bundle args = new Bundle();
        args.putString(PickerPhotoStorageActivity.ARG_STR_CURRENT_PATH, browse.getAbsolutePath());
        Intent intent = new Intent(mContext, PickerPhotoStorageActivity.class).putExtra(PickerPhotoStorageActivity.ARG, args);
        String tag = PickerPhotoStorageFragment.TAG;

        PickerPhotoStorageActivity activity = Robolectric.buildActivity(PickerPhotoStorageActivity.class, intent).setup().get();
        GridView grid = waitForGrid(activity, tag, 4);
        // Folders come before images and each group is sorted by name; hidden and non-image files
        // are left out.
        assertEquals(Arrays.asList("Empty", "Trip", "a.png", "b.jpg"), TestUtil.titles(grid));

        shadowOf(activity).clickMenuItem(R.id.action_sort);
        idle();
        // action_sort reverses each group while keeping the folders first.
        assertEquals(Arrays.asList("Trip", "Empty", "b.jpg", "a.png"), TestUtil.titles(grid));

        shadowOf(activity).clickMenuItem(R.id.action_show_hidden);
        // Showing hidden files adds .secret.jpg last under the reversed sort and saves the choice.
        grid = waitForGrid(activity, tag, 5);
        assertEquals(".secret.jpg", TestUtil.titles(grid).get(4));
        assertTrue(new PreferenceHelper(mContext).isShowHiddenFileEnabled());

        // Row 0 is Trip, which opens to its one image.
        tap(grid, 0);
        grid = waitForGrid(activity, tag, 1);
        assertEquals("x.jpg", TestUtil.titles(grid).get(0));
        shadowOf(activity).clickMenuItem(R.id.action_up_one_level);
        grid = waitForGrid(activity, tag, 5);
        // Row 1 is now Empty, so the grid has no rows and shows its empty view with the no-photo
        // text.
        tap(grid, 1);
        grid = waitForGrid(activity, tag, 0);
        assertEquals(mContext.getString(R.string.Empty_folder_no_photo_found),
                ((TextView) grid.getEmptyView()).getText().toString());
        assertEquals(View.VISIBLE, grid.getEmptyView().getVisibility());
        shadowOf(activity).clickMenuItem(R.id.action_up_one_level);
        grid = waitForGrid(activity, tag, 5);

        shadowOf(activity).clickMenuItem(R.id.action_change_view);
        idle();
        // The first view-style row stores 1 under the grid style key, whose default reads as 3,
        // and gives each tile a subtitle line.
        TestUtil.clickRow((ListView) latestDialog().findViewById(R.id.listView), 0);
        grid = waitForGrid(activity, tag, 5);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(mContext)
                .getInt(mContext.getString(R.string.prefKey_photo_picker_storage_grid_view_style), 3));
        assertTrue(TestUtil.row(grid, 2).findViewById(R.id.gridItem_SubTitle) != null);

        // Under the reversed sort, rows 2 and 3 are b.jpg and a.png.
        tick(grid, 2);
        tick(grid, 3);
        confirmBackup(activity, false, a, b);
    }

    @Test
    public void sharedPhotosAreCheckedRemovedViewedAndBackedUp() throws Exception {
        // a is 64 pixels wide, so the viewer's cached copy can be checked by its width.
        File a = TestUtil.writeImage(new File(mRoot, "Shared/a.jpg"), 64, 48, Color.BLUE);
        File b = TestUtil.writeImage(new File(mRoot, "Shared/b.jpg"));
        ArrayList<Uri> uris = new ArrayList<Uri>(Arrays.asList(Uri.fromFile(a), Uri.fromFile(b)));
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        String tag = PickerPhotoReceiverFragment.TAG;
        Intent noStreams = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*");
        // A share with no stream extra must still load, showing an empty grid.
        waitForGrid(Robolectric.buildActivity(PickerPhotoReceiverActivity.class, noStreams).setup().get(), tag, 0);

        PickerPhotoReceiverActivity activity =
                Robolectric.buildActivity(PickerPhotoReceiverActivity.class, send).setup().get();
        GridView grid = waitForGrid(activity, tag, 2);
        // Shared photos start checked, so Backup is visible at once.
        assertTrue(((CheckBox) TestUtil.row(grid, 0).findViewById(R.id.gridItem_Selector)).isChecked());
        assertTrue(((CheckBox) TestUtil.row(grid, 1).findViewById(R.id.gridItem_Selector)).isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_Ok).getVisibility());

        // Ticking the checked row 0 unchecks a and leaves b as the only checked photo. Delete then
        // drops b from the list, and with nothing checked Backup is hidden.
        tick(grid, 0);
        TestUtil.clickActionModeItem(activity, R.id.action_delete);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("a.jpg", TestUtil.titles(grid).get(0));
        assertEquals(View.GONE, activity.findViewById(R.id.button_Ok).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.action_change_view);
        idle();
        // The second view-style row shows details. Since indexOf equals lastIndexOf, the Size
        // label appears at most once in the subtitle.
        TestUtil.clickRow((ListView) latestDialog().findViewById(R.id.listView), 1);
        String details = ((TextView) TestUtil.row(grid, 0).findViewById(R.id.gridItem_SubTitle)).getText().toString();
        assertEquals(details.indexOf(mContext.getString(R.string.Size)),
                details.lastIndexOf(mContext.getString(R.string.Size)));

        // Tapping a row opens the viewer instead of toggling its check.
        tap(grid, 0);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoViewerActivity.class.getName(), viewer.getComponent().getClassName());
        PhotoViewerActivity photo = Robolectric.buildActivity(PhotoViewerActivity.class, viewer).setup().get();
        final WebView page = (WebView) photo.findViewById(R.id.webView_Content);
        waitFor(() -> page.getVisibility() == View.VISIBLE);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        // Cuts the path between src=' and the next quote in the page HTML; 5 is the length of
        // src='.
        File cached = new File(html.substring(html.indexOf("src='") + 5, html.indexOf("'", html.indexOf("src='") + 5)));
        // The cached image keeps the 64-pixel width.
        assertEquals(64, BitmapFactory.decodeFile(cached.getPath()).getWidth());

        // Ticking a again checks it, so the details and view-with action items apply to it.
        tick(grid, 0);
        TestUtil.clickActionModeItem(activity, R.id.action_details);
        String message = ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(message.contains(a.getAbsolutePath()));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(a), "image/*");
        // Registering a resolver for ACTION_VIEW on a's URI lets view-with start it.
        shadowOf(mContext.getPackageManager()).addResolveInfoForIntent(view, new ResolveInfo());
        TestUtil.clickActionModeItem(activity, R.id.action_view_with);
        assertEquals(Uri.fromFile(a), shadowOf(activity).getNextStartedActivity().getData());

        // Only a remains, so the backup sends that one file.
        confirmBackup(activity, false, a);
    }
}
