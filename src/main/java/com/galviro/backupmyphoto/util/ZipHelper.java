/*
 * Packs a single file into a password-protected zip and unpacks the first entry of such a zip back
 * to disk, using the zip4j library. zipFile streams the source through one AES-256 entry at the
 * fastest deflate level. unzipFile opens the archive with the password, can carry the entry's
 * extension over to the chosen output name, appends " (n)" until the name is free, and copies the
 * entry out. Both report success as a boolean, log any exception through C.log and close their
 * streams in finally blocks.
 */
package com.galviro.backupmyphoto.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.io.ZipOutputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.unzip.UnzipUtil;
import net.lingala.zip4j.util.Zip4jConstants;

public class ZipHelper {
    public static ZipHelper newInstance() {
        return new ZipHelper();
    }

    public boolean zipFile(File inFile, File outFile, String password) {
        boolean success        = true;
        ZipOutputStream zipOut = null;
        InputStream fileIn     = null;

        try {
            ZipParameters parameters = new ZipParameters();

            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_FASTEST);
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
            parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
            parameters.setPassword(password);

            zipOut = new ZipOutputStream(new FileOutputStream(outFile));
            // The entry is named and described from inFile itself, while the parameters set above
            // supply the compression and encryption used for it.
            zipOut.putNextEntry(inFile, parameters);

            fileIn = new FileInputStream(inFile);

            int read               = 0;
            final byte[] DATA_BUFF = new byte[C.SIZE_BUFFER];

            // read() returns -1 at end of stream, which ends the copy; each pass writes only the
            // bytes actually read.
            while ((read = fileIn.read(DATA_BUFF)) > -1) {
                zipOut.write(DATA_BUFF, 0, read);
            }

            zipOut.closeEntry();
            // finish() writes the archive's closing records. Any exception up to this point makes
            // the method return false.
            zipOut.finish();
        } catch (Exception ex) {
            C.log(ex);

            success = false;
        } finally {
            if (zipOut != null) {
                try {
                    zipOut.close();
                } catch (IOException ex) {
                    C.log(ex);
                }
            }

            if (fileIn != null) {
                try {
                    fileIn.close();
                }  catch (IOException ex) {
                    C.log(ex);
                }
            }
        }

        return success;
    }

    public boolean unzipFile(File inFile, String exportPath, String saveAs, String password, boolean keepOriExt) {
        // exportPath is appended to the export folder's absolute path with no separator added, so
        // it should start with one, e.g. "/restored" gives <export folder>/restored.
        return unzipFile(inFile, new File(C.getExportFolder().getAbsolutePath() + exportPath), saveAs, password, keepOriExt);
    }

    public boolean unzipFile(File inFile, File exportFolder, String saveAs, String password, boolean keepOriExt) {
        ZipInputStream fileIn = null;
        OutputStream out      = null;

        try {
            if (!exportFolder.exists()) {
                if (!exportFolder.mkdirs()) {
                    throw new Exception("Unable create export folder.");
                }
            }

            ZipFile zipFile = new ZipFile(inFile);

            zipFile.setPassword(password);

            // Only the first entry is extracted, which is the single entry that zipFile writes.
            FileHeader fileHeader = (FileHeader)zipFile.getFileHeaders().get(0);

            // Example: for an entry named IMG_1.jpg, saveAs "holiday" becomes "holiday.jpg" and
            // "holiday.jpg" stays as it is. An entry name without a dot adds nothing.
            if (keepOriExt) {
                String original = fileHeader.getFileName();

                if (original.contains(".")) {
                    String extension = original.substring(original.lastIndexOf("."));

                    if (!saveAs.endsWith(extension)) {
                        saveAs = saveAs + extension;
                    }
                }
            }

            File outFile = new File(exportFolder, saveAs);

            // Never overwrites. If holiday.jpg exists, it tries holiday (1).jpg, then holiday
            // (2).jpg, and so on until a name is free. With no dot in saveAs the number goes at
            // the end, as in holiday (1).
            if (outFile.exists()) {
                int count = 1;

                String outFileName      = outFile.getAbsolutePath();
                String outFileExtension = "";

                if (saveAs.contains(".")) {
                    int where     = saveAs.lastIndexOf(".");
                    outFileName   = exportFolder.getAbsolutePath() + File.separator + saveAs.substring(0, where);
                    outFileExtension = saveAs.substring(where);
                }

                do {
                    outFile = new File(String.format(Locale.US, "%s (%d)%s", outFileName, count, outFileExtension));

                    count++;
                } while (outFile.exists());
            }

            fileIn = zipFile.getInputStream(fileHeader);
            out    = new FileOutputStream(outFile);

            int read               = 0;
            final byte[] DATA_BUFF = new byte[C.SIZE_BUFFER];

            while ((read = fileIn.read(DATA_BUFF)) > -1) {
                out.write(DATA_BUFF, 0, read);
            }

            UnzipUtil.applyFileAttributes(fileHeader, outFile);

            // Returning inside try still runs finally, so both streams are closed on success as
            // well as on failure.
            return true;
        } catch (Exception ex) {
            C.log(ex);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    C.log(ex);
                }
            }

            if (fileIn != null) {
                try {
                    fileIn.close();
                } catch (IOException ex) {
                    C.log(ex);
                }
            }
        }

        return false;
    }
}
