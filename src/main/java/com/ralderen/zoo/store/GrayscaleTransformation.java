/*
 * Draws the source into a new ARGB_8888 bitmap of the same size through a zero-saturation colour
 * filter, which gives a grey copy, then recycles the source and returns the copy.
 */
package com.ralderen.zoo.store;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that turns a preview grey, used for unsolved puzzles of levels 1-3.
 */
public class GrayscaleTransformation implements Transformation {

    /**
     * The transformation keeps no state, so the constructor stores nothing.
     */
    public GrayscaleTransformation(Picasso picasso) {
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(),
                Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(result).drawBitmap(source, 0, 0, paint);
        // Picasso requires a transformation that returns a new bitmap to recycle its input.
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        // Picasso adds this key to its cache key, so every instance shares the cached grey result.
        return "grayscale";
    }
}
