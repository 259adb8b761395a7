/*
 * Gives the Robolectric tests shared helpers to mount the emulated storage, write real JPEG files,
 * and drive dialogs, lists and grids the way a user would. Each click helper idles the main looper
 * afterwards so work posted by the click has run before the test checks anything. waitFor adds a
 * polling loop for results that come from background threads, and waitForGrid uses it to wait for
 * a grid fragment's adapter to fill.
 */
package com.galviro.backupmyphoto;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.ActionMode;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.galviro.backupmyphoto.base.BaseGridFragment;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** What the tests share: the host's storage, real image files, waiting for background work. */
public final class TestUtil {

    private TestUtil() {
    }

    /**
     * Storage must be reported as mounted before the app's folder lookups under external storage
     * will work. The returned root is where tests place their source photos.
     */
    public static File mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return Environment.getExternalStorageDirectory();
    }

    /** Writes a real JPEG of the given size, filled with one colour. */
    public static File writeImage(File file, int width, int height, int color) throws Exception {
        // Creates missing parent folders, so a path like DCIM/a.jpg works on fresh storage. The
        // image is encoded at quality 90, which makes it a real image file rather than plain
        // bytes.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /**
     * The default image is 40 by 30 pixels and all red.
     */
    public static File writeImage(File file) throws Exception {
        return writeImage(file, 40, 30, Color.RED);
    }

    /**
     * Runs everything queued on the main looper, such as dialog shows and callbacks posted from
     * other threads.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while background threads do their work. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Allows about 10 seconds. The main looper is idled before every check so results posted
        // from background threads are delivered. The condition is checked before the timeout, so a
        // result that lands just in time still passes.
        long end = System.currentTimeMillis() + 10000;

        while (true) {
            idle();

            if (condition.call()) {
                return;
            }

            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    public static AlertDialog latestDialog() {
        // The cast throws ClassCastException if the latest dialog is not an AlertDialog, for
        // example a ProgressDialog shown by a background task.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (AlertDialog) dialog;
    }

    /** Clicks a dialog button as a user would. */
    public static void click(AlertDialog dialog, int whichButton) {
        dialog.getButton(whichButton).performClick();
        idle();
    }

    /** Clicks a row of a dialog's list as a user would. */
    public static void clickRow(ListView listView, int position) {
        // Asks the adapter for a fresh row view at the given position, so the click works even
        // though the list was never laid out.
        View row = listView.getAdapter().getView(position, null, listView);
        listView.performItemClick(row, position, listView.getItemIdAtPosition(position));
        idle();
    }

    private static BaseGridFragment fragment(FragmentActivity activity, String fragmentTag) {
        return (BaseGridFragment) activity.getSupportFragmentManager().findFragmentByTag(fragmentTag);
    }

    /** Waits until the grid is shown with the given number of items. */
    public static GridView waitForGrid(final FragmentActivity activity, final String fragmentTag, final int count)
            throws Exception {
        // The fragment's grid is shown and its adapter holds exactly the given count. A grid that
        // is still loading, or that has the wrong number of items, keeps the wait going.
        waitFor(() -> {
            BaseGridFragment fragment = fragment(activity, fragmentTag);
            GridView grid = fragment.getGridView();
            return fragment.isGridShown() && grid.getAdapter() != null && grid.getAdapter().getCount() == count;
        });
        return fragment(activity, fragmentTag).getGridView();
    }

    public static View row(GridView grid, int position) {
        return grid.getAdapter().getView(position, null, grid);
    }

    /** The titles the grid shows, in order. */
    public static List<String> titles(GridView grid) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            titles.add(((TextView) row(grid, i).findViewById(R.id.gridItem_Title)).getText().toString());
        }
        return titles;
    }

    /** Taps a grid item as a user would. */
    public static void tap(GridView grid, int position) {
        grid.performItemClick(row(grid, position), position, grid.getItemIdAtPosition(position));
        idle();
    }

    /** Ticks the check box of a grid item as a user would. */
    public static void tick(GridView grid, int position) {
        // Clicks the row's selector view rather than the row, which checks the item instead of
        // opening it.
        row(grid, position).findViewById(R.id.gridItem_Selector).performClick();
        idle();
    }

    /** Picks an item of the action mode that checked items opened, as a user would. */
    public static void clickActionModeItem(Activity activity, int itemId) {
        // Reaches the action bar's private mActionMode field by reflection, because the test needs
        // the menu of the mode that checking items opened.
        ActionMode mode = ReflectionHelpers.getField(activity.getActionBar(), "mActionMode");
        mode.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }
}
