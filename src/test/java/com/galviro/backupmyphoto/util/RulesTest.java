/*
 * Checks the helper rules in util: size formatting, filename safety, serial encryption round
 * trips, the image file filter, and album nesting in DatabaseHelper.
 */
package com.galviro.backupmyphoto.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void readableSizesAndSafeNames() {
        // Values under 1024 stay in bytes with grouping commas, while 1536 / 1024 = 1.5 gives KB
        // with one decimal.
        assertEquals("0 B", C.getReadableFileSize(0));
        assertEquals("1,023 B", C.getReadableFileSize(1023));
        assertEquals("1.5 KB", C.getReadableFileSize(1536));
        assertEquals("15 MB", C.getReadableFileSize(C.MAX_CACHE_FOLDER_SIZE));
        // Spaces and digits are allowed, but a slash or a question mark makes a name unsafe.
        assertTrue(C.isFilenameSafe("Summer 2014"));
        assertFalse(C.isFilenameSafe("a/b"));
        assertFalse(C.isFilenameSafe("what?"));
    }

    @Test
    public void masterKeyKeepsTheSerialWhateverItHolds() {
        // The serial must come back unchanged after encryption and decryption, and so must
        // arbitrary text, while text not produced by encryption decrypts to null.
        String serial = EncryptHelper.getMD5String("1400000000000");
        assertEquals(serial, EncryptHelper.getDecryptedAppSerial(EncryptHelper.getEncryptedAppSerial(serial)));
        assertEquals("abcabc", EncryptHelper.getDecryptedAppSerial(EncryptHelper.getEncryptedAppSerial("abcabc")));
        assertNull(EncryptHelper.getDecryptedAppSerial("no serial here"));
    }

    @Test
    public void imageFilterAcceptsImagesAndOnlyTheFoldersAndHiddenFilesAsked() throws Exception {
        // Real files are needed because accept looks at the actual entry, so sub must really be a
        // directory.
        File folder = Files.createTempDirectory("filter").toFile();
        File photo = new File(folder, "PHOTO.JPG");
        File text = new File(folder, "notes.txt");
        File hidden = new File(folder, ".hidden.png");
        File sub = new File(folder, "sub");
        photo.createNewFile();
        text.createNewFile();
        hidden.createNewFile();
        sub.mkdir();

        // With null arguments, folders and hidden files are rejected, and the upper-case JPG
        // extension is still accepted.
        ImageFileFilter plain = new ImageFileFilter(null);
        assertTrue(plain.accept(photo));
        assertFalse(plain.accept(text) || plain.accept(hidden) || plain.accept(sub));

        Bundle args = new Bundle();
        args.putBoolean(ImageFileFilter.ARG_BOOL_ACCEPT_FOLDER, true);
        args.putBoolean(ImageFileFilter.ARG_BOOL_ACCEPT_HIDDEN, true);
        ImageFileFilter all = new ImageFileFilter(args);
        // The Bundle flags admit folders and dot-files, but a non-image such as notes.txt stays
        // rejected.
        assertTrue(all.accept(sub) && all.accept(hidden));
        assertFalse(all.accept(text));
    }

    @Test
    public void albumsNestDeleteAndRefuseMovesIntoThemselves() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DatabaseHelper db = new DatabaseHelper(context);
        // Builds Trip under the top level and Day under Trip, with one backup file placed in Day.
        db.addAlbum("Trip", C.ALBUM_ID_TOP_LEVEL);
        long trip = db.getAlbumByParentId(C.ALBUM_ID_TOP_LEVEL).getLong(0);
        db.addAlbum("Day", trip);
        long day = db.getAlbumByParentId(trip).getLong(0);
        // A real file in the backup data folder lets the test see that deleting the album also
        // removes it from disk.
        File archive = new File(C.getBackupDataFolder(context), "archive");
        archive.createNewFile();
        db.addBackupFile(archive, "archive", "photo.jpg");
        long photo = db.getBackupFileByFakeName("archive").getLong(0);
        db.updateBackupFilesAlbumId(new long[] { photo }, day);

        // The path joins album names from the top down, and the top level itself reads as
        // "(root)".
        assertEquals("/Trip/Day", db.getAlbumFullPath(day));
        assertEquals("(root)", db.getAlbumFullPath(C.ALBUM_ID_TOP_LEVEL));
        // Moving an album into its own descendant or into itself is refused, while moving Day to
        // the top and back is allowed.
        assertFalse(db.updateAlbumsParent(new long[] { trip }, day));
        assertFalse(db.updateAlbumsParent(new long[] { trip }, trip));
        assertTrue(db.updateAlbumsParent(new long[] { day }, C.ALBUM_ID_TOP_LEVEL));
        assertTrue(db.updateAlbumsParent(new long[] { day }, trip));

        // Deleting Trip cascades to the child album, its backup file row and the stored file.
        assertTrue(db.deleteAlbum(trip));
        assertNull(db.getAlbumById(day));
        assertNull(db.getBackupFileById(photo));
        assertFalse(archive.exists());
    }
}
