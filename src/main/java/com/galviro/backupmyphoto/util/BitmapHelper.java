/*
 * Decodes a scaled-down bitmap from an image file in two passes: the first reads only the image
 * size, the second decodes at a chosen sample size.
 */
package com.galviro.backupmyphoto.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapHelper {

    /**
     * Decodes the image file subsampled by a power of two, so that it fits in width x height.
     * Returns null when the file cannot be decoded.
     */
    public static Bitmap getThumbnailBitmap(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // A file that cannot be read leaves the sizes unset, so null is returned before any full
        // decode.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }

        int sampleSize = 1;

        // Example: fitting a 4000 x 3000 image into 1000 x 1000 tries 2 (2000 x 1500), then 4
        // (1000 x 750), which fits.
        while (options.outWidth / sampleSize > width || options.outHeight / sampleSize > height) {
            sampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;

        return BitmapFactory.decodeFile(path, options);
    }
}
