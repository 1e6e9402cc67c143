package com.ralderen.zoo.view;

import android.graphics.BitmapFactory;

/**
 * Static helpers for decoding bitmaps.
 */
public final class ImageHelper {

    /**
     * Largest power of two that keeps both decoded sides at least the requested size, e.g. a
     * 2000x1000 image asked for 400x300 gives 2 (1000x500 would be 4, but 250 < 300).
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // options must hold outWidth and outHeight from a bounds-only decode.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth
                && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
