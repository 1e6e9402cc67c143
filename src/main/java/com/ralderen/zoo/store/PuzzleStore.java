/*
 * Keeps a single store of puzzle resources keyed by id. It saves each puzzle's unlock flag and
 * high score to SharedPreferences, and opens levels one at a time in the background.
 * loadAvailablePuzzles compares the number of unlocked puzzles with the number of loaded puzzles.
 * When they match, it starts a PuzzleResourceTask for the next level. The task's result is merged
 * into mPuzzleResources and delivered as the whole collection. The method then either calls itself
 * again to catch up through levels that are already unlocked, or reports a newly unlocked level.
 * At the last level it reports game completion instead.
 */
package com.ralderen.zoo.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * PuzzleStore singleton provides access to puzzle resources
 */
public class PuzzleStore {
    private static final String TAG = PuzzleStore.class.getSimpleName();

    /**
     * Created lazily by getInstance and holds the application context, so it does not keep an
     * activity alive.
     */
    private static PuzzleStore sInstance;
    /**
     * Optional listeners set through the setters. Either may be null, and a delivery is skipped
     * while the callback is unregistered.
     */
    RegisteredCallback<Integer> levelUnlockedCallback;
    RegisteredCallback<Void> gameCompletedCallback;

    /**
     * Only the last element is read, as the highest level (7). The values match the cases
     * configured in buildResources.
     */
    private static final int[] LEVELS = {1, 2, 3, 4, 5, 6, 7,};

    /**
     * LinkedHashMap keeps insertion order, so values() lists puzzles level by level in listing
     * order. Putting an existing id replaces the entry without moving it. Callbacks receive this
     * live values() view, not a copy.
     */
    private LinkedHashMap<String, PuzzleResource> mPuzzleResources = new LinkedHashMap<>();

    private Context mContext;
    private AssetsStore mAssetsStore;
    private SharedPreferences mHighScorePrefs;
    private SharedPreferences mUnlockedPrefs;
    private SharedPreferences mAnimateHelpPrefs;
    /**
     * Starts true and becomes false the first time a load finds a locked puzzle; it is never set
     * back. While it is true, each finished level load calls loadAvailablePuzzles again, catching
     * up through already unlocked levels without signalling a level unlock.
     */
    boolean allPreviousSolved = true;


    private PuzzleStore() {
        throw new UnsupportedOperationException("Use getInstance method");
    }

    private PuzzleStore(Context context) {
        mContext = context;
        mAssetsStore = new AssetsStore(context);
        mHighScorePrefs = context.getSharedPreferences(SharedPrefs.HIGH_SCORE, Context.MODE_PRIVATE);
        mUnlockedPrefs = context.getSharedPreferences(SharedPrefs.PUZZLE_UNLOCKED, Context.MODE_PRIVATE);
        mAnimateHelpPrefs = context.getSharedPreferences(SharedPrefs.ANIMATE_HELP, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that concurrent first calls create one instance. Only the first caller's
     * context is used, through its application context; later context arguments are ignored.
     */
    public synchronized static PuzzleStore getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PuzzleStore(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Retrieve the preview image shown in the gallery UI.
     */
    public Bitmap getPreviewBitmap(
            PuzzleResource puzzleResource
    ) throws PuzzleResourceException {
        try {
            // The preview is loaded without a target size. Any AssetException is logged and
            // rethrown as PuzzleResourceException, so callers handle a single exception type.
            return mAssetsStore.getBitmapUncalculated(
                    puzzleResource.getPreviewImageAsset());
        } catch (AssetException e) {
            Log.e(TAG, "Could not load image asset");
            e.printStackTrace();
            throw new PuzzleResourceException(
                    "There is a problem with preview image for this resource");
        }
    }

    /**
     * Retrieve a bitmap at desired size to be shown for the actual puzzle.
     */
    public Bitmap getPuzzleBitmap(
            PuzzleResource puzzleResource, int reqWidth, int reqHeight
    ) throws PuzzleResourceException {
        try {
            return mAssetsStore.getBitmap(
                    puzzleResource.getImageAsset(),
                    reqWidth,
                    reqHeight
            );
        } catch (AssetException e) {
            Log.e(TAG, "Could not load image asset");
            e.printStackTrace();
            throw new PuzzleResourceException(
                    "There is a problem with image for this resource");
        }
    }


    public void setUnlocked(PuzzleResource puzzleResource) {
        // The passed object may not be the cached instance, so the cached copy is looked up and
        // updated by id. The preference is written even when the id is not loaded, and apply()
        // writes to disk in the background.
        if (mPuzzleResources.containsKey(puzzleResource.getId())) {
            mPuzzleResources.get(puzzleResource.getId()).markUnlocked();
        }
        mUnlockedPrefs.edit()
                .putBoolean(puzzleResource.getId(), true)
                .apply();
    }

    public void setHighScore(PuzzleResource puzzleResource, int score) {
        // Overwrites the stored score unconditionally; no comparison with an earlier score is made
        // here.
        if (mPuzzleResources.containsKey(puzzleResource.getId())) {
            mPuzzleResources.get(puzzleResource.getId()).setHighScore(score);
        }
        mHighScorePrefs.edit()
                .putInt(puzzleResource.getId(), score)
                .apply();
    }


    /**
     * Returns the highest level among loaded puzzles, or 0 when none are loaded. Starting from 1
     * means a non-empty map never yields less than 1.
     */
    public int getCurrentLevel() {
        int currentLevel = 0;
        if (mPuzzleResources != null && !mPuzzleResources.isEmpty()) {
            currentLevel = 1;
            for (PuzzleResource puzzleResource : mPuzzleResources.values()) {
                currentLevel = (puzzleResource.getPuzzleLevel() > currentLevel)
                        ? puzzleResource.getPuzzleLevel()
                        : currentLevel;
            }
        }
        return currentLevel;
    }

    /**
     * Counts unlocked puzzles across every loaded level. loadAvailablePuzzles compares this count
     * with the total number loaded.
     */
    private int countSolvedPuzzles() {
        int count = 0;
        for (PuzzleResource puzzleResource : mPuzzleResources.values()) {
            count = puzzleResource.isUnlocked() ? ++count : count;
        }
        return count;
    }

    private int countPuzzles(int wantedLevel) {
        int count = 0;
        for (PuzzleResource puzzleResource : mPuzzleResources.values()) {
            count = wantedLevel == puzzleResource.getPuzzleLevel() ? ++count : count;
        }
        return count;
    }

    public void setLevelUnlockedCallback(RegisteredCallback<Integer> callback) {
        this.levelUnlockedCallback = callback;
    }

    public void setGameCompletedCallback(RegisteredCallback<Void> callback) {
        this.gameCompletedCallback = callback;
    }

    /**
     * Worked example: on the first call nothing is loaded, so the level is 0 and both counts are
     * 0, and level 1 is fetched. On success the method runs again; with 5 level-1 puzzles and none
     * unlocked the counts differ, so the puzzles are delivered and allPreviousSolved turns false.
     * Once all 5 are unlocked, a later call fetches level 2 and reports 2 to
     * levelUnlockedCallback.
     */
    public void loadAvailablePuzzles(final RegisteredCallback<Collection<PuzzleResource>> callback) {
        final int currentLevel = getCurrentLevel();
        int availablePuzzles = countSolvedPuzzles();
        int totalAvailable = 0;
        // currentLevel is the highest loaded level, so summing levels 1 through currentLevel
        // covers every loaded puzzle.
        for (int i = 1; i <= currentLevel; i++) {
            totalAvailable += countPuzzles(i);
        }
        int maximumLevel = LEVELS[LEVELS.length - 1];

        if (availablePuzzles == totalAvailable) {
            if (currentLevel < maximumLevel) {
                final int level = currentLevel + 1;
                PuzzleResourceTask puzzleResourceTask = new PuzzleResourceTask(
                        new RegisteredCallback<Collection<PuzzleResource>>() {
                            @Override
                            public void onSuccess(Collection<PuzzleResource> results) {
                                for (PuzzleResource resource : results) {
                                    mPuzzleResources.put(resource.getId(), resource);
                                }
                                if (callback != null) {
                                    // The caller's callback can be delivered several times in one
                                    // catch-up chain, once per fetched level.
                                    callback.deliver(mPuzzleResources.values());
                                }
                                if (allPreviousSolved) {
                                    loadAvailablePuzzles(callback);
                                } else {
                                    if (levelUnlockedCallback != null) {
                                        levelUnlockedCallback.deliver(level);
                                    }
                                    // Flags the help animation after a level opens; the key is
                                    // stored in the ANIMATE_HELP preferences file.
                                    mAnimateHelpPrefs.edit()
                                            .putBoolean("animate-help", true)
                                            .apply();
                                }
                            }
                        }
                );
                // Loading runs on AsyncTask's background executor, so this method returns before
                // any results arrive.
                puzzleResourceTask.execute(level);
            } else {
                // The highest level is loaded and everything is unlocked. The set is delivered and
                // completion is reported, and this repeats on every later call.
                if (callback != null) {
                    callback.deliver(mPuzzleResources.values());
                }
                if (gameCompletedCallback != null) {
                    gameCompletedCallback.deliver(null);
                }
            }
        } else {
            // Some loaded puzzle is still locked, so what is loaded is delivered without fetching
            // more.
            if (callback != null) {
                callback.deliver(mPuzzleResources.values());
            }
            allPreviousSolved = false;
        }
    }


    /**
     * Builds the puzzles of the given levels on a worker thread and hands the list to its callback
     * on the main thread.
     */
    class PuzzleResourceTask extends AsyncTask<Integer, Integer, List<PuzzleResource>> {

        RegisteredCallback<Collection<PuzzleResource>> callback;

        PuzzleResourceTask(RegisteredCallback<Collection<PuzzleResource>> callback) {
            super();
            this.callback = callback;
        }

        private PuzzleResourceTask() {
        }

        protected List<PuzzleResource> doInBackground(Integer... levels) {
            return buildResources(levels);
        }

        protected void onProgressUpdate(Integer... integers) {
            reportProgress(integers);
        }

        protected void onPostExecute(List<PuzzleResource> resources) {
            deliverResult(resources);
        }

        /**
         * Puzzle and preview paths are paired by index, so both listings must have the same order;
         * a puzzle with no preview at its index is left out.
         */
        protected List<PuzzleResource> buildResources(Integer... levels) {
            List<PuzzleResource> buildResources = new ArrayList<>();
            for (int level : levels) {
                String[] puzzlesPaths = mAssetsStore.listPuzzlePaths(level);
                String[] previewPaths = mAssetsStore.listPuzzlePreviewPaths(level);
                for (int i = 0; i < puzzlesPaths.length; i++) {
                    PuzzleResource.Builder builder = null;
                    try {
                        builder = new PuzzleResource.Builder(
                                puzzlesPaths[i], previewPaths[i], level);
                    } catch (ArrayIndexOutOfBoundsException ex) {
                        Log.e(TAG, "Error loading asset " + puzzlesPaths[i]);
                        ex.printStackTrace();
                        continue;
                    }
                    String assetPath = puzzlesPaths[i];
                    // Saved state is looked up by asset path. A puzzle that was never stored
                    // defaults to locked with a score of 0.
                    boolean unlocked =
                            mUnlockedPrefs.getBoolean(assetPath, false);
                    int highScore =
                            mHighScorePrefs.getInt(assetPath, 0);
                    builder.setUnlocked(unlocked);
                    builder.setHighScore(highScore);

                    // add additional puzzle resource configuration per game level
                    switch (level) {
                        // Difficulty rises with level: the grid grows from 3x3 to 5x6 and the skip
                        // cost from 0.2 to 1.0. The preview thumbnail is enabled only for levels 1
                        // to 3, coins start at level 2 and the timer tile at level 5. A level
                        // outside 1 to 7 keeps the builder defaults.
                        case 1:
                            builder.setGridSize(3, 3);
                            builder.setSkipCost(0.2);
                            builder.setPreviewCost(0.1);
                            builder.enablePreviewThumbnail();
                            break;
                        case 2:
                            builder.setGridSize(3, 3);
                            builder.setSkipCost(0.3);
                            builder.setPreviewCost(0.1);
                            builder.enableCoin(30 * 1000, 10 * 1000);
                            builder.enablePreviewThumbnail();
                            break;
                        case 3:
                            builder.setGridSize(4, 3);
                            builder.setSkipCost(0.5);
                            builder.setPreviewCost(0.2);
                            builder.enableCoin(40 * 1000, 12 * 1000);
                            builder.enablePreviewThumbnail();
                            break;
                        case 4:
                            builder.setGridSize(4, 4);
                            builder.setSkipCost(0.7);
                            builder.setPreviewCost(0.2);
                            builder.enableCoin(45 * 1000, 13 * 1000);
                            break;
                        case 5:
                            builder.setGridSize(4, 5);
                            builder.setSkipCost(0.7);
                            builder.setPreviewCost(0.2);
                            builder.enableCoin(50 * 1000, 13 * 1000);
                            builder.enableTimerTile(60 * 1000);
                            break;
                        case 6:
                            builder.setGridSize(4, 5);
                            builder.setSkipCost(0.7);
                            builder.setPreviewCost(0.2);
                            builder.enableCoin(55 * 1000, 13 * 1000);
                            builder.enableTimerTile(65 * 1000);
                            break;
                        case 7:
                            builder.setGridSize(5, 6);
                            builder.setSkipCost(1.0);
                            builder.setPreviewCost(0.2);
                            builder.enableCoin(65 * 1000, 13 * 1000);
                            builder.enableTimerTile(60 * 1000);
                            break;
                    }
                    buildResources.add(builder.build());
                }
            }
            // An empty list is still returned and delivered to the callback.
            if (buildResources.size() == 0) {
                Log.w(TAG, "No puzzle resources found");
            }
            return buildResources;
        }

        protected void reportProgress(Integer... integers) {
            super.onProgressUpdate(integers);
            // Reads the first value, so a progress update needs at least one argument.
            Log.d(TAG, "Loaded " + integers[0] + " puzzles");
        }

        protected void deliverResult(List<PuzzleResource> results) {
            super.onPostExecute(results);
            Log.d(TAG, "Finished loading puzzles");
            // deliver skips onSuccess when the callback is unregistered, so a load that finishes
            // after unregistering leaves mPuzzleResources untouched.
            callback.deliver(results);

        }
    }
}
