/*
 * Checks that closing the home activity starts the cache cleaner service, and that running it
 * deletes the oldest internal list file, the tmp entry and both viewer folders while the newer
 * files survive. The helper makes files of a chosen size and timestamp. The test builds every file
 * first, then drives the activity to destroy and captures the intent it queued. It then starts the
 * service by hand and waits for the cleaning to show before it checks what is left.
 */
package com.galviro.backupmyphoto.service;

import static com.galviro.backupmyphoto.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.galviro.backupmyphoto.MainActivity;
import com.galviro.backupmyphoto.TestUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class CacheCleanerServiceTest {

    /**
     * Creates the folder if missing and sizes the file with setLength, so 6 megabytes gives 6 *
     * 1024 * 1024 = 6,291,456 bytes without writing any data.
     */
    private static File file(File folder, String name, long megabytes, long modified) throws Exception {
        folder.mkdirs();
        File file = new File(folder, name);
        RandomAccessFile out = new RandomAccessFile(file, "rw");
        out.setLength(megabytes * 1024 * 1024);
        out.close();
        // The time is set after closing so the length change cannot overwrite it, and it is the
        // age that oldest-first trimming sorts on.
        file.setLastModified(modified);
        return file;
    }

    @Test
    public void homeScreenClosingTrimsCachesOldestFirstAndClearsViewers() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestUtil.mountStorage();
        File internal = context.getCacheDir();
        // The three 6 MB list files differ only in age (1000000 < 2000000 < 3000000 ms), so only
        // the oldest should be dropped.
        File oldest = file(new File(internal, "list"), "oldest", 6, 1000000L);
        File older = file(new File(internal, "list"), "older", 6, 2000000L);
        File newest = file(new File(internal, "list"), "newest", 6, 3000000L);
        // Has the same timestamp as oldest, yet it is expected to survive in the external cache.
        File small = file(context.getExternalCacheDir(), "small", 1, 1000000L);
        // Viewer and tmp files carry the newest time, so age alone would never select them; they
        // are cleared for another reason.
        File internalViewer = file(new File(internal, "viewer"), "photo.jpg", 1, 4000000L);
        File tmp = file(new File(internal, "tmp"), "entry", 1, 4000000L);
        File externalViewer = file(new File(context.getExternalCacheDir(), "viewer"), "photo.jpg", 1, 4000000L);

        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        // Taking the activity through destroy is what queues the service start, which Robolectric
        // records instead of running.
        home.pause().stop().destroy();
        Intent clean = shadowOf(home.get()).getNextStartedService();
        assertEquals(CacheCleanerService.class.getName(), clean.getComponent().getClassName());
        // Flags 0 and start id 1 are passed to onStartCommand.
        Robolectric.buildService(CacheCleanerService.class, clean).create().startCommand(0, 1);
        // The viewer files disappearing is taken as the sign that the cleaning has run before the
        // checks below.
        waitFor(() -> !internalViewer.exists() && !externalViewer.exists());

        assertFalse(oldest.exists());
        assertTrue(older.exists() && newest.exists() && small.exists());
        assertFalse(tmp.exists());
    }
}
