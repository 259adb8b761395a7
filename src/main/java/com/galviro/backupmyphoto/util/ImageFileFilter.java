/*
 * Decides which files a directory listing shows. A file must pass hidden, readable and writable
 * checks, and a Bundle flag can waive each one. It is then accepted either as a folder, when
 * folders are allowed, or by a lowercase name suffix taken from C.ACCEPTED_FILE_FORMATS.
 */
package com.galviro.backupmyphoto.util;

import android.os.Bundle;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

/**
 * This class only accept supported image file. The arguments can be used
 * to filter folder, hidden file, non readable file/folder and non writable
 * file/folder.
 * 
 */
public class ImageFileFilter implements FileFilter {
    public static final String ARG_BOOL_ACCEPT_FOLDER       = "arg_bool_accept_folder";
    public static final String ARG_BOOL_ACCEPT_HIDDEN       = "arg_bool_accept_hidden";
    public static final String ARG_BOOL_ACCEPT_NON_READABLE = "arg_bool_accept_non_readable";
    public static final String ARG_BOOL_ACCEPT_NON_WRITABLE = "arg_bool_accept_non_writable";

    private final boolean mAcceptFolder;
    private final boolean mAcceptHiddenFile;
    private final boolean mAcceptNonReadable;
    private final boolean mAcceptNonWritable;

    public ImageFileFilter(Bundle args) {
        // A null Bundle sets all four flags to false, the strictest filter. A Bundle without these
        // keys gives the same result, since getBoolean defaults to false.
        if (args != null) {
            mAcceptFolder       = args.getBoolean(ARG_BOOL_ACCEPT_FOLDER);
            mAcceptHiddenFile   = args.getBoolean(ARG_BOOL_ACCEPT_HIDDEN);
            mAcceptNonReadable  = args.getBoolean(ARG_BOOL_ACCEPT_NON_READABLE);
            mAcceptNonWritable  = args.getBoolean(ARG_BOOL_ACCEPT_NON_WRITABLE);
        } else {
            mAcceptFolder       = false;
            mAcceptHiddenFile   = false;
            mAcceptNonReadable  = false;
            mAcceptNonWritable  = false;
        }
    }

    @Override
    public boolean accept(File file) {
        boolean accepted = false;

        if ((!file.isHidden()) || mAcceptHiddenFile) {
            if (file.canRead() || mAcceptNonReadable) {
                if (file.canWrite() || mAcceptNonWritable) {
                    if (file.isDirectory() && mAcceptFolder) {
                        accepted = true;
                    } else {
                        for (String format : C.ACCEPTED_FILE_FORMATS) {
                            // The name is lowercased with Locale.US so the check ignores case
                            // whatever the device locale is, e.g. "IMG.JPG" is compared as
                            // "img.jpg". The first matching suffix stops the loop.
                            if (file.getName().toLowerCase(Locale.US).endsWith(format)) {
                                accepted = true;
                                break;
                            }
                        }
                    }
                }
            }
        }

        return accepted;
    }
}
