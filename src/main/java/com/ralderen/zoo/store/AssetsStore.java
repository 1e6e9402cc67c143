/*
 * Reads puzzle images from the app's bundled assets under two fixed sample-pack folders. The two
 * listing methods turn a level number into full asset paths for that level's puzzles or previews,
 * and return null if listing fails. getBitmap decodes a downsampled bitmap, getBitmapUncalculated
 * decodes one at full size, and getDrawable returns a Drawable. Decoding failures in the bitmap
 * methods reach callers as AssetException.
 */
package com.ralderen.zoo.store;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.ralderen.zoo.view.ImageHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class AssetsStore {
    private static final String TAG = AssetsStore.class.getSimpleName();
    private static final String PUZZLE_PACKS = "puzzle_packs/sample_pack";
    private static final String PUZZLE_PREVIEWS = "puzzle_previews/sample_pack";
    private AssetManager assetManager;

    public AssetsStore(Context context) {
        assetManager = context.getAssets();
    }

    String[] listPuzzlePaths(int level) {
        // For level 2, this gives "puzzle_packs/sample_pack/level_2", and each entry becomes that
        // folder plus "/" plus the file name. An empty folder yields an empty array.
        String levelPath = PUZZLE_PACKS + "/level_" + level;
        String[] strings;
        try {
            String[] puzzles = assetManager.list(levelPath);
            strings = new String[puzzles.length];
            for (int i = 0, count = puzzles.length; i < count; i++) {
                strings[i] = levelPath + "/" + puzzles[i];
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not find puzzles for level " + level + "\n" + e.getMessage());
            e.printStackTrace();
            // On failure this returns null, not an empty array, so callers must check for null
            // separately.
            strings = null;
        }

        return strings;
    }

    String[] listPuzzlePreviewPaths(int level) {
        String levelPath = PUZZLE_PREVIEWS + "/level_" + level;
        String[] strings;
        try {
            String[] puzzles = assetManager.list(levelPath);
            strings = new String[puzzles.length];
            for (int i = 0, count = puzzles.length; i < count; i++) {
                strings[i] = levelPath + "/" + puzzles[i];
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not find puzzle previews for level " + level + "\n" + e.getMessage());
            e.printStackTrace();
            strings = null;
        }

        return strings;
    }

    public Drawable getDrawable(String imageAsset) throws IOException {
        return getDrawableFromAsset(imageAsset);
    }

    public Bitmap getBitmap(String imageAsset, int reqWidth, int reqHeight) throws AssetException {
        try {
            return decodeSampleBitmapFromAsset(imageAsset, reqWidth, reqHeight);
        } catch (IOException e) {
            e.printStackTrace();
            // Only the printed stack trace keeps the cause. The thrown AssetException carries the
            // generic default message.
            throw new AssetException();
        }
    }

    public Bitmap getBitmapUncalculated(String imageAsset) throws AssetException {
        try {
            return decodeBitmapFromAsset(imageAsset);
        } catch (IOException e) {
            e.printStackTrace();
            throw new AssetException();
        }
    }

    private int getLevel(String unlockedPath) {
        Stack<String> stack = new Stack<>();
        Matcher m = Pattern.compile("[^/]+").matcher(unlockedPath);
        while (m.find()) {
            stack.add(m.group());
        }

        String file = stack.pop();
        String path = stack.pop();
        char c = path.charAt(path.length() - 1);
        return (int)c;
    }

    /**
     * Decodes in two passes over the same stream: the first pass measures the image, and the
     * second decodes it at a reduced size so large images use less memory.
     */
    private Bitmap decodeSampleBitmapFromAsset(String imageAsset, int reqWidth, int reqHeight)
            throws AssetException, IOException {
        InputStream stream = null;
        Bitmap scaledbmp = null;
        try {
            stream = assetManager.open(imageAsset);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeStream only fills the width and height into
            // options and allocates no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, options);
            options.inSampleSize = ImageHelper.calculateInSampleSize(options, reqWidth, reqHeight);
            options.inPurgeable = true;
            // RGB_565 uses 2 bytes per pixel and has no alpha channel, half the memory of the
            // default 4-byte format.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inPreferQualityOverSpeed = false;
            options.inJustDecodeBounds = false;
            // The bounds pass consumed the stream, so it is rewound here so the second decode
            // reads from the start.
            stream.reset();
            scaledbmp = BitmapFactory.decodeStream(stream, null, options);
            // A null result means the data could not be decoded. AssetException is not an
            // IOException, so it passes the catch below unchanged, while finally still closes the
            // stream.
            if (scaledbmp == null) {
                throw new AssetException("Asset could not be decoded or found " + imageAsset);
            }
        } catch (IOException e) {
            Log.w(TAG, "Watch out for memory leaks" + e.getMessage());
            e.printStackTrace();
            // The rethrown IOException names the asset path. getBitmap converts it into an
            // AssetException for callers.
            throw new IOException("Couldn't load the bitmap from asset: " + imageAsset);
        } finally {
            if ( stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Log.w(TAG, "Couldn't close input stream - memory leaked");
                }
            }
        }

        return scaledbmp;
    }

    private Bitmap decodeBitmapFromAsset(String imageAsset)
            throws AssetException, IOException {
        InputStream stream = null;
        Bitmap scaledbmp = null;
        try {
            stream = assetManager.open(imageAsset);
            // No options are given, so the image is decoded at full resolution in the default
            // format.
            scaledbmp = BitmapFactory.decodeStream(stream);
            if (scaledbmp == null) {
                throw new AssetException("Asset could not be decoded " + imageAsset);
            }
        } catch (IOException e) {
            Log.w(TAG, "Watch out for memory leaks" + e.getMessage());
            e.printStackTrace();
            throw new IOException("Couldn't load the bitmap from asset: " + imageAsset);
        } finally {
            if ( stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Log.w(TAG, "Couldn't close input stream - memory leaked");
                }
            }
        }

        return scaledbmp;
    }

    /**
     * The stream is closed once the drawable is decoded from it.
     */
    private Drawable getDrawableFromAsset(String previewImageAsset) throws IOException {
        // open is outside the try block. If it throws, there is no stream to close and the
        // IOException goes straight to the caller.
        InputStream stream = assetManager.open(previewImageAsset);
        try {
            return Drawable.createFromStream(stream, null);
        } finally {
            stream.close();
        }
    }
}
