/*
 * Drives the backup manager and album picker screens through Robolectric against a real database
 * and encrypted backups of two test images. setUp provides a red 40 x 30 a.jpg and a blue 64 x 48
 * b.jpg, both backed up, plus an empty top-level album Trip, so the root grid lists three items.
 * Tests act through menus, action modes and dialogs, and wait for the asynchronous grid reloads
 * with waitForGrid. They then check titles, toasts, database rows and files. One test also runs
 * RestoreService and collects its result codes.
 */
package com.galviro.backupmyphoto;

import static com.galviro.backupmyphoto.TestUtil.click;
import static com.galviro.backupmyphoto.TestUtil.idle;
import static com.galviro.backupmyphoto.TestUtil.latestDialog;
import static com.galviro.backupmyphoto.TestUtil.tap;
import static com.galviro.backupmyphoto.TestUtil.tick;
import static com.galviro.backupmyphoto.TestUtil.titles;
import static com.galviro.backupmyphoto.TestUtil.waitFor;
import static com.galviro.backupmyphoto.TestUtil.waitForGrid;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galviro.backupmyphoto.base.BaseGridFragment;
import com.galviro.backupmyphoto.fragment.BackupManagerFragment;
import com.galviro.backupmyphoto.fragment.PickerAlbumFragment;
import com.galviro.backupmyphoto.service.BackupServiceTest;
import com.galviro.backupmyphoto.service.RestoreService;
import com.galviro.backupmyphoto.util.AsyncBitmapDrawable;
import com.galviro.backupmyphoto.util.C;
import com.galviro.backupmyphoto.util.DatabaseHelper;
import com.galviro.backupmyphoto.util.EncryptHelper;
import com.galviro.backupmyphoto.util.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackupManagerTest {

    /**
     * The backup manager's grid fragment is looked up by this tag.
     */
    static final String TAG = BackupManagerFragment.TAG;

    private Context mContext;
    private DatabaseHelper mDb;
    private File mA;
    private File mB;
    private byte[] mABytes;
    private byte[] mBBytes;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mDb = new DatabaseHelper(mContext);
        File root = TestUtil.mountStorage();
        mA = TestUtil.writeImage(new File(root, "DCIM/a.jpg"), 40, 30, Color.RED);
        mB = TestUtil.writeImage(new File(root, "DCIM/b.jpg"), 64, 48, Color.BLUE);
        // The original bytes are read before the backup, so restored files can be compared byte
        // for byte.
        mABytes = Files.readAllBytes(mA.toPath());
        mBBytes = Files.readAllBytes(mB.toPath());
        // Both files are backed up in one helper call, a.jpg first, which gives it backup id 1 and
        // b.jpg id 2 in the tests below.
        BackupServiceTest.backup(mContext, new ArrayList<Integer>(), false, mA.getPath(), mB.getPath());
        mDb.addAlbum("Trip", C.ALBUM_ID_TOP_LEVEL);
    }

    @After
    public void tearDown() {
        // Stops the restore service and the C timer, so no background work carries into the next
        // test.
        RestoreService.stopRunning();
        C.stopTimer();
    }

    private BackupManagerActivity open() {
        // The parent action makes Up simply finish the screen, and setup runs create, start and
        // resume.
        Intent intent = new Intent(mContext, BackupManagerActivity.class).setAction(C.ACTION_CALL_FROM_PARENT);
        return Robolectric.buildActivity(BackupManagerActivity.class, intent).setup().get();
    }

    private long albumId(String name) {
        // Only top-level albums are scanned; column 1 holds the name and column 0 the id.
        Cursor cursor = mDb.getAlbumByParentId(C.ALBUM_ID_TOP_LEVEL);
        do {
            if (cursor.getString(1).equals(name)) {
                long id = cursor.getLong(0);
                cursor.close();
                return id;
            }
        } while (cursor.moveToNext());
        cursor.close();
        // Returns 0 when no scanned row matches.
        return 0;
    }

    private void menu(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        // Runs the work posted by the click before the test looks at the screen.
        idle();
    }

    private void input(String text) {
        // Fills the newest dialog's input and confirms it, as a user answering a name prompt
        // would.
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.editText_Input)).setText(text);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void browsesAlbumsThenPhotosWithDecryptedThumbnails() throws Exception {
        BackupManagerActivity activity = open();
        // Albums list before photos: Trip first, then a.jpg and b.jpg by name.
        GridView grid = waitForGrid(activity, TAG, 3);
        assertEquals(Arrays.asList("Trip", "a.jpg", "b.jpg"), titles(grid));

        final ImageView thumbnail = (ImageView) TestUtil.row(grid, 2).findViewById(R.id.gridItem_Thumbnail);
        // Row 2 is b.jpg. Its AsyncBitmapDrawable placeholder is replaced by a plain
        // BitmapDrawable once the thumbnail is decrypted.
        waitFor(() -> thumbnail.getDrawable() instanceof BitmapDrawable
                && !(thumbnail.getDrawable() instanceof AsyncBitmapDrawable));
        Bitmap bitmap = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // A blue centre pixel shows that the thumbnail came from b.jpg's real content.
        assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 50);
        File listCache = new File(mContext.getCacheDir(), C.CACHE_FOLDER_LIST);
        // Thumbnails are also written to the list cache.
        assertTrue(listCache.list().length > 0);

        // Opening the empty Trip shows the album-empty text and the path /Trip.
        tap(grid, 0);
        grid = waitForGrid(activity, TAG, 0);
        assertEquals(mContext.getString(R.string.Album_is_empty), ((TextView) grid.getEmptyView()).getText().toString());
        assertEquals("/Trip", ((TextView) activity.findViewById(R.id.textView_CurrentPath)).getText().toString());
        menu(activity, R.id.action_up_one_level);
        grid = waitForGrid(activity, TAG, 3);

        menu(activity, R.id.action_sort);
        // Sorting reverses the photos only, and the album stays first.
        assertEquals(Arrays.asList("Trip", "b.jpg", "a.jpg"), titles(grid));
        menu(activity, R.id.action_refresh);
        grid = waitForGrid(activity, TAG, 3);
        // A refresh keeps the reversed order, so the sort order is stored, not only applied to the
        // current list.
        assertEquals(Arrays.asList("Trip", "b.jpg", "a.jpg"), titles(grid));

        menu(activity, R.id.action_change_view);
        // Row 1 of the style dialog is stored as style 2 and adds a date subtitle to each item.
        TestUtil.clickRow((ListView) latestDialog().findViewById(R.id.listView), 1);
        grid = waitForGrid(activity, TAG, 3);
        String details = ((TextView) TestUtil.row(grid, 1).findViewById(R.id.gridItem_SubTitle)).getText().toString();
        assertTrue(details, details.startsWith(mContext.getString(R.string.Date_created)));
        // A freshly opened screen reads the stored style back; the 3 passed to getInt is only a
        // fallback, and the stored 2 must be found.
        grid = waitForGrid(open(), TAG, 3);
        assertTrue(TestUtil.row(grid, 1).findViewById(R.id.gridItem_SubTitle) != null);
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(mContext)
                .getInt(mContext.getString(R.string.prefKey_backup_manager_grid_view_style), 3));

        // A file planted in the list cache must be gone once the cache is cleared, after which the
        // grid reloads its three items.
        File stale = new File(listCache, "stale");
        assertTrue(stale.createNewFile());
        menu(activity, R.id.action_clear_cache);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(stale.exists());
        waitForGrid(activity, TAG, 3);
    }

    @Test
    public void recreatedScreenShowsTheKeptListAtOnce() throws Exception {
        Intent intent = new Intent(mContext, BackupManagerActivity.class).setAction(C.ACTION_CALL_FROM_PARENT);
        ActivityController<BackupManagerActivity> screen = Robolectric.buildActivity(BackupManagerActivity.class, intent).setup();
        waitForGrid(screen.get(), TAG, 3);

        // No wait follows: the recreated fragment must show the kept list straight away, without
        // the progress step.
        screen.recreate();

        BaseGridFragment fragment = (BaseGridFragment) screen.get().getSupportFragmentManager().findFragmentByTag(TAG);
        assertTrue(fragment.isGridShown());
        assertEquals(Arrays.asList("Trip", "a.jpg", "b.jpg"), titles(fragment.getGridView()));
    }

    @Test
    public void emptyRootSaysNoBackupFound() throws Exception {
        // Removes the archives, the Trip album and every backup row, so the root is truly empty.
        C.deleteFile(C.getBackupDataFolder(mContext));
        mDb.deleteAlbum(albumId("Trip"));
        Cursor rows = mDb.getBackupFiles();
        do {
            mDb.deleteBackupFileById(rows.getLong(0));
        } while (rows.moveToNext());

        GridView grid = waitForGrid(open(), TAG, 0);

        // An empty root shows a different text from an empty album.
        assertEquals(mContext.getString(R.string.No_backup_found), ((TextView) grid.getEmptyView()).getText().toString());
    }

    @Test
    public void addAndRenameAlbumsAndPhotos() throws Exception {
        BackupManagerActivity activity = open();
        GridView grid = waitForGrid(activity, TAG, 3);

        menu(activity, R.id.action_add_album);
        // An empty name is refused with a toast, and the next input goes to the newest dialog.
        input("");
        assertEquals(mContext.getString(R.string.Album_name_cannot_be_empty), ShadowToast.getTextOfLatestToast());
        input("Summer");
        grid = waitForGrid(activity, TAG, 4);
        // A new album sorts among the albums by name, ahead of the photos.
        assertEquals(Arrays.asList("Summer", "Trip", "a.jpg", "b.jpg"), titles(grid));

        // Row 1 is Trip, and the rename prompt starts with its current name.
        tick(grid, 1);
        TestUtil.clickActionModeItem(activity, R.id.action_rename);
        assertEquals("Trip", ((EditText) latestDialog().findViewById(R.id.editText_Input)).getText().toString());
        input("Holiday");
        grid = waitForGrid(activity, TAG, 4);
        // After the album rename the rows are Holiday, Summer, a.jpg and b.jpg, so row 2 is a.jpg.
        tick(grid, 2);
        TestUtil.clickActionModeItem(activity, R.id.action_rename);
        input("first.jpg");
        grid = waitForGrid(activity, TAG, 4);

        // Renamed photos sort again too, so first.jpg now follows b.jpg.
        assertEquals(Arrays.asList("Holiday", "Summer", "b.jpg", "first.jpg"), titles(grid));
        assertTrue(albumId("Holiday") > 0);

        // Summer is ticked and then deleted from the database while its rename prompt is open.
        // Confirming the rename therefore fails with a toast, and the reload shows only three
        // items.
        tick(grid, 1);
        TestUtil.clickActionModeItem(activity, R.id.action_rename);
        mDb.deleteAlbum(albumId("Summer"));
        input("Winter");
        assertEquals(mContext.getString(R.string.Rename_albums_or_photos_failed), ShadowToast.getTextOfLatestToast());
        grid = waitForGrid(activity, TAG, 3);
        assertEquals(Arrays.asList("Holiday", "b.jpg", "first.jpg"), titles(grid));
    }

    @Test
    public void movesIntoAPickedAlbumButNotAnAlbumIntoItself() throws Exception {
        // Inner sits inside Trip, so Trip works as a move target and Trip/Inner lies inside Trip
        // itself.
        long trip = albumId("Trip");
        mDb.addAlbum("Inner", trip);
        BackupManagerActivity activity = open();
        GridView grid = waitForGrid(activity, TAG, 3);

        // Row 2 is b.jpg. Moving it starts the picker for a result, which pickAlbum answers.
        tick(grid, 2);
        TestUtil.clickActionModeItem(activity, R.id.action_move);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(PickerAlbumActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, pickAlbum(pick, "Trip"));
        // b.jpg leaves the root, leaving Trip and a.jpg; column 2 of the moved row holds its name.
        grid = waitForGrid(activity, TAG, 2);
        assertEquals(mContext.getString(R.string.Move_succeed), ShadowToast.getTextOfLatestToast());
        Cursor moved = mDb.getBackupFilesByAlbumId(trip);
        assertEquals("b.jpg", moved.getString(2));
        moved.close();

        // Moving Trip into its own child Inner must fail and leave Trip's parent, in column 3, at
        // top level.
        tick(grid, 0);
        TestUtil.clickActionModeItem(activity, R.id.action_move);
        pick = shadowOf(activity).getNextStartedActivity();
        Intent intoItself = pickAlbum(pick, "Trip", "Inner");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, intoItself);
        waitForGrid(activity, TAG, 2);
        assertEquals(mContext.getString(R.string.Move_albums_or_photos_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(C.ALBUM_ID_TOP_LEVEL, mDb.getAlbumById(trip).getLong(3));
    }

    /** Browses the album picker into the named albums, as a user would, and returns what OK sends back. */
    private Intent pickAlbum(Intent pick, String... path) throws Exception {
        // The picker is built from the exact intent the screen started.
        PickerAlbumActivity picker = Robolectric.buildActivity(PickerAlbumActivity.class, pick).setup().get();
        String tag = PickerAlbumFragment.TAG;
        for (String name : path) {
            // Each level waits until its grid holds as many albums as the database lists under the
            // current album.
            GridView albums = waitForGrid(picker, tag, mDb.getAlbumByParentId(currentAlbum(picker)).getCount());
            tap(albums, titles(albums).indexOf(name));
        }
        // Waits until the path shows the last name, so OK returns the album reached rather than
        // its parent.
        waitFor(() -> ((TextView) picker.findViewById(R.id.textView_CurrentPath)).getText().toString()
                .endsWith(path[path.length - 1]));
        picker.findViewById(R.id.button_Ok).performClick();
        assertTrue(picker.isFinishing());
        return shadowOf(picker).getResultIntent();
    }

    private long currentAlbum(PickerAlbumActivity picker) {
        String path = ((TextView) picker.findViewById(R.id.textView_CurrentPath)).getText().toString();
        // Example: "/Trip" maps to Trip's id. Only top-level names resolve, which is enough for
        // the two-level path used here.
        return path.isEmpty() || path.equals(C.ALBUM_NAME_ROOT)
                ? C.ALBUM_ID_TOP_LEVEL : albumId(path.substring(path.lastIndexOf('/') + 1));
    }

    @Test
    public void lockedDeleteAsksTheLoginThenDeletesRowsAndArchives() throws Exception {
        // Creating a PIN login locks deletion behind it.
        mDb.createUser(C.LOGIN_TYPE_PIN, "123456");
        assertTrue(new PreferenceHelper(mContext).isDeleteItemLocked());
        BackupManagerActivity activity = open();
        GridView grid = waitForGrid(activity, TAG, 3);
        // Backup row 1 is a.jpg, and its column 1 names its archive file in the backup data
        // folder.
        String archive = mDb.getBackupFileById(1).getString(1);
        assertTrue(new File(C.getBackupDataFolder(mContext), archive).exists());

        tick(grid, 1);
        TestUtil.clickActionModeItem(activity, R.id.action_delete);
        AlertDialog login = latestDialog();
        ((EditText) login.findViewById(R.id.editText_EnterPin)).setText("000000");
        click(login, DialogInterface.BUTTON_POSITIVE);
        assertEquals(mContext.getString(R.string.Incorrect_PIN_or_password), ShadowToast.getTextOfLatestToast());
        // A wrong PIN keeps the same login dialog open for another try.
        assertTrue(login == latestDialog());
        ((EditText) login.findViewById(R.id.editText_EnterPin)).setText("123456");
        click(login, DialogInterface.BUTTON_POSITIVE);

        AlertDialog warning = latestDialog();
        // The right PIN leads to a delete warning, and confirming it removes the row and its
        // archive.
        assertEquals(mContext.getString(R.string.Delete_selected_items_q), shadowOf(warning).getTitle());
        click(warning, DialogInterface.BUTTON_POSITIVE);
        grid = waitForGrid(activity, TAG, 2);

        assertEquals(Arrays.asList("Trip", "b.jpg"), titles(grid));
        assertNull(mDb.getBackupFileById(1));
        assertFalse(new File(C.getBackupDataFolder(mContext), archive).exists());
    }

    @Test
    public void albumPickerCreatesSortsAndReturnsTheAlbum() throws Exception {
        // Beach is added so the picker lists two albums, Beach before Trip.
        mDb.addAlbum("Beach", C.ALBUM_ID_TOP_LEVEL);
        PreferenceHelper prefs = new PreferenceHelper(mContext);
        PickerAlbumActivity picker = Robolectric.buildActivity(PickerAlbumActivity.class,
                new Intent(mContext, PickerAlbumActivity.class).setAction(C.ACTION_CALL_FROM_PARENT)).setup().get();
        GridView albums = waitForGrid(picker, PickerAlbumFragment.TAG, 2);
        assertEquals(Arrays.asList("Beach", "Trip"), titles(albums));

        menu(picker, R.id.action_sort);
        assertEquals(Arrays.asList("Trip", "Beach"), titles(albums));
        // The picker's sort writes the backup manager's ascending preference.
        assertTrue(prefs.isBackupManagerListAscending());

        // After the sort, row 0 is Trip, and a new album is created inside it.
        tap(albums, 0);
        waitForGrid(picker, PickerAlbumFragment.TAG, 0);
        picker.findViewById(R.id.button_New).performClick();
        idle();
        input("Day one");
        albums = waitForGrid(picker, PickerAlbumFragment.TAG, 1);
        assertEquals(Arrays.asList("Day one"), titles(albums));

        picker.findViewById(R.id.button_Ok).performClick();
        // OK returns the album being viewed, Trip, not the album just created.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(albumId("Trip"),
                shadowOf(picker).getResultIntent().getLongExtra(PickerAlbumFragment.RESULT_ARG_ALBUM_ID, 0));
    }

    @Test
    public void viewsABackupDecryptedIntoTheViewerCache() throws Exception {
        BackupManagerActivity activity = open();
        GridView grid = waitForGrid(activity, TAG, 3);
        // The cache is cleared first, so the viewer cache holds only what this view writes.
        menu(activity, R.id.action_clear_cache);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        grid = waitForGrid(activity, TAG, 3);

        // Row 2 is b.jpg, and the viewer is told which cache folder to decrypt into.
        tap(grid, 2);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BackupPhotoViewerActivity.class.getName(), intent.getComponent().getClassName());
        File viewerCache = C.getCacheFolder(mContext, true, C.CACHE_FOLDER_VIEWER);
        assertEquals(viewerCache.getAbsolutePath(),
                intent.getBundleExtra("arg").getString(PhotoViewerActivity.ARG_STR_CACHE_FOLDER_PATH));

        BackupPhotoViewerActivity viewer = Robolectric.buildActivity(BackupPhotoViewerActivity.class, intent).setup().get();
        final WebView page = (WebView) viewer.findViewById(R.id.webView_Content);
        waitFor(() -> page.getVisibility() == View.VISIBLE);
        File[] cached = viewerCache.listFiles();
        assertEquals(1, cached.length);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains(cached[0].getAbsolutePath()));
        // The cache holds one decrypted file, the loaded page references it, and it has b.jpg's
        // full width of 64 pixels rather than a thumbnail size.
        assertEquals(64, BitmapFactory.decodeFile(cached[0].getPath()).getWidth());
    }

    @Test
    public void restoresCheckedPhotosAndAlbumsUnderTheExportFolder() throws Exception {
        long trip = albumId("Trip");
        // Backup row 2, b.jpg, goes into Trip, so the root shows Trip and a.jpg.
        mDb.updateBackupFilesAlbumId(new long[] { 2 }, trip);
        File export = C.getExportFolder();
        // A file already named a.jpg forces the restored copy to take a new name.
        TestUtil.writeImage(new File(export, "a.jpg"));
        BackupManagerActivity activity = open();
        GridView grid = waitForGrid(activity, TAG, 2);

        tick(grid, 0);
        tick(grid, 1);
        activity.findViewById(R.id.button_Ok).performClick();
        idle();
        final AlertDialog confirm = latestDialog();
        // The OK button is enabled once the total size has been worked out, and the message then
        // carries the combined size of both originals.
        waitFor(() -> confirm.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        String message = ((TextView) confirm.findViewById(R.id.textView_Message)).getText().toString();
        assertTrue(message, message.contains(C.getReadableFileSize(mA.length() + mB.length())));
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        // Confirming hands the work to RestoreService and closes the screen.
        Intent intent = shadowOf(activity).getNextStartedService();
        assertEquals(RestoreService.class.getName(), intent.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        List<Integer> codes = restore(intent);

        assertEquals(Integer.valueOf(201), codes.get(0));
        assertEquals(Integer.valueOf(202), codes.get(codes.size() - 1));
        // a.jpg comes back as "a (1).jpg" beside the existing file, and b.jpg lands in a Trip
        // folder, both identical byte for byte.
        assertArrayEquals(mABytes, Files.readAllBytes(new File(export, "a (1).jpg").toPath()));
        assertArrayEquals(mBBytes, Files.readAllBytes(new File(export, "Trip/b.jpg").toPath()));

        // With a different app serial the same restore ends with code 203 instead.
        mDb.setAppSerial(EncryptHelper.getMD5String("another serial"));
        codes = restore(intent);
        assertEquals(Integer.valueOf(203), codes.get(codes.size() - 1));
    }

    private List<Integer> restore(Intent intent) throws Exception {
        final List<Integer> codes = new ArrayList<Integer>();
        ServiceController<RestoreService> service = Robolectric.buildService(RestoreService.class, intent).create();
        // A receiver with no handler gets each result on the service's sending thread, and the
        // codes are collected in order.
        service.get().setResultReceiver(new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                codes.add(resultCode);
            }
        });
        codes.clear();
        service.startCommand(0, 1);
        // Waits for the run to finish before the codes are read.
        waitFor(() -> !RestoreService.isRunning());
        return codes;
    }
}
