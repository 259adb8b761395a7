/*
 * Tests BackupService by running it on real JPEG files and then checking the encrypted archives it
 * writes, the rows it adds and the result codes it sends. The static backup helper builds the
 * picker's intent, attaches a receiver that collects every code into a list, and polls until the
 * service reports it is no longer running. SettingsTest also uses this helper. unzip opens an
 * archive with the app serial as password and returns the stored bytes so they can be compared
 * with the source file.
 */
package com.galviro.backupmyphoto.service;

import static com.galviro.backupmyphoto.TestUtil.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.galviro.backupmyphoto.MediaStoreRows;
import com.galviro.backupmyphoto.TestUtil;
import com.galviro.backupmyphoto.util.C;
import com.galviro.backupmyphoto.util.DatabaseHelper;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackupServiceTest {

    private Context mContext;
    private File mRoot;
    /**
     * Collects every result code the service sends during a test, in the order received.
     */
    private final List<Integer> mCodes = new ArrayList<Integer>();

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mRoot = TestUtil.mountStorage();
    }

    @After
    public void tearDown() {
        BackupService.stopRunning();
    }

    /** Runs the service on the given files as the picker's intent asks, and waits for its end. */
    public static void backup(Context context, List<Integer> codes, boolean deleteSource, String... paths)
            throws Exception {
        // The intent carries the file paths and the delete-source flag, as the picker sends them.
        Intent intent = new Intent(context, BackupService.class)
                .putExtra(BackupService.ARG_AR_STR_FILE_PATHS, paths)
                .putExtra(BackupService.ARG_BOOL_DELETE_SOURCE, deleteSource);
        ServiceController<BackupService> controller = Robolectric.buildService(BackupService.class, intent).create();
        final List<Integer> received = codes;
        // With a null handler, ResultReceiver calls onReceiveResult straight away on whatever
        // thread sends the result. Codes are therefore added as soon as they are sent.
        controller.get().setResultReceiver(new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                received.add(resultCode);
            }
        });
        // startCommand passes flags 0 and start id 1, which starts the backup. The helper then
        // returns only after isRunning is false.
        controller.startCommand(0, 1);
        waitFor(() -> !BackupService.isRunning());
    }

    /**
     * The archive must be encrypted with AES. Its first entry must have the expected name, and
     * that entry is read 4 KB at a time into memory.
     */
    public static byte[] unzip(File archive, String password, String expectedName) throws Exception {
        ZipFile zipFile = new ZipFile(archive);
        assertTrue(zipFile.isEncrypted());
        zipFile.setPassword(password);
        FileHeader header = (FileHeader) zipFile.getFileHeaders().get(0);
        assertEquals(expectedName, header.getFileName());
        assertEquals(Zip4jConstants.ENC_METHOD_AES, header.getEncryptionMethod());
        ZipInputStream in = zipFile.getInputStream(header);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) > -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void backsUpEachFileIntoAnEncryptedArchiveAndARow() throws Exception {
        File a = TestUtil.writeImage(new File(mRoot, "DCIM/a.jpg"));
        File b = TestUtil.writeImage(new File(mRoot, "DCIM/b.jpg"));
        byte[] aBytes = Files.readAllBytes(a.toPath());
        byte[] bBytes = Files.readAllBytes(b.toPath());
        // Registers both files as media rows, so the test can check that deleting the sources also
        // removes their media entries.
        MediaStoreRows media = MediaStoreRows.install();
        media.add(a, 1, "DCIM");
        media.add(b, 1, "DCIM");

        backup(mContext, mCodes, true, a.getPath(), b.getPath());

        assertEquals(0, media.count());

        // Every code before the last one is 101, and the run ends with 102.
        assertEquals(Integer.valueOf(102), mCodes.get(mCodes.size() - 1));
        assertTrue(mCodes.subList(0, mCodes.size() - 1).stream().allMatch(code -> code == 101));
        assertFalse(a.exists());
        assertFalse(b.exists());

        DatabaseHelper db = new DatabaseHelper(mContext);
        String serial = db.getAppSerial();
        Cursor rows = db.getBackupFilesByAlbumId(C.ALBUM_ID_TOP_LEVEL);
        int count = 0;
        // The cursor is read before the first moveToNext, so this relies on
        // getBackupFilesByAlbumId returning a cursor already on its first row. Column 1 is the
        // archive name in the data folder, column 2 is the real name and column 3 is the original
        // size.
        do {
            File archive = new File(C.getBackupDataFolder(mContext), rows.getString(1));
            String name = rows.getString(2);
            byte[] original = name.equals("a.jpg") ? aBytes : bBytes;
            assertEquals(original.length, rows.getLong(3));
            assertArrayEquals(original, unzip(archive, serial, name));
            count++;
        } while (rows.moveToNext());
        rows.close();
        assertEquals(2, count);
        // Exactly one archive per source file, with nothing extra in the data folder.
        assertEquals(2, C.getBackupDataFolder(mContext).list().length);
    }

    @Test
    public void keepsSourceAndSerialOnLaterBackups() throws Exception {
        File a = TestUtil.writeImage(new File(mRoot, "DCIM/a.jpg"));
        backup(mContext, mCodes, false, a.getPath());
        String serial = new DatabaseHelper(mContext).getAppSerial();

        backup(mContext, mCodes, false, a.getPath());

        assertTrue(a.exists());
        assertEquals(serial, new DatabaseHelper(mContext).getAppSerial());
        assertEquals(Integer.valueOf(102), mCodes.get(mCodes.size() - 1));
    }

    @Test
    public void missingFileFails() throws Exception {
        backup(mContext, mCodes, false, new File(mRoot, "DCIM/none.jpg").getPath());

        assertEquals(Integer.valueOf(103), mCodes.get(mCodes.size() - 1));
        assertEquals(null, new DatabaseHelper(mContext).getBackupFiles());
    }
}
