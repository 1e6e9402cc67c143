/*
 * Serializable value object holding one puzzle's settings, created only through its nested
 * Builder. The Builder starts from defaults (a 3×3 grid, locked, timer tile and coins off, both
 * costs 1), picks a badge from the level in its constructor, and lets chained setters override
 * values before build copies everything into a new PuzzleResource. After build, only the unlocked
 * flag and the high score can change, and only through package-private methods. The id is the
 * image asset path.
 */
package com.ralderen.zoo.store;

import android.util.Log;

import com.ralderen.zoo.R;

import java.io.Serializable;

/**
 * This class holds all the information about resource, i.e. image asset path, skip and preview costs,
 * high score achieved etc
 */
public class PuzzleResource implements Serializable {
    /**
     * A fixed serialVersionUID keeps previously serialized instances readable as long as the
     * fields remain compatible.
     */
    private static final long serialVersionUID = 7514151044091672388L;
    private static final String TAG = PuzzleResource.class.getSimpleName();
    public static final Integer POINTS_COIN_COLLECTED = 30;
    public static final Integer POINTS_TILE_COMPLETE = 10;
    /**
     * The passive-tile value is negative, so applying it lowers a score by 10.
     */
    public static final Integer POINTS_PASSIVE_TILE = -10;
    private final String id;
    private final int lockedPreviewResourceId;
    private boolean unlocked;
    private final String previewImageAsset;
    private final String imageAsset;
    private final int badgeResouceId;
    private final int puzzleLevel;
    private final boolean timerTileEnable;
    private final long timerTileThresholdTime;
    private final boolean previewThumbnailEnable;
    private final boolean coinEnable;
    private final long coinInterval;
    private final long coinDuraion;
    private final int rows;
    private final int columns;
    private int highScore;
    /**
     * These initial values are always overwritten by the constructor with the Builder's values,
     * which have the same defaults.
     */
    private double skipCost = 1d;
    private double previewCost = 1d;

    private PuzzleResource(Builder builder) {
        // The id is taken from the image asset path, so two resources built from the same image
        // have the same id.
        this.id = builder.imageAsset;
        this.lockedPreviewResourceId = builder.lockedPreviewId;
        this.unlocked = builder.unlocked;
        this.previewImageAsset = builder.previewImageAsset;
        this.imageAsset = builder.imageAsset;
        this.badgeResouceId = builder.badgeResouceId;
        this.puzzleLevel = builder.puzzleLevel;
        this.timerTileEnable = builder.timerTileEnable;
        this.timerTileThresholdTime = builder.timerTileThresholdTime;
        this.previewThumbnailEnable = builder.previewThumbnailEnable;
        this.coinEnable = builder.coinEnable;
        this.coinInterval = builder.coinInterval;
        this.coinDuraion = builder.coinDuraion;
        this.rows = builder.rows;
        this.columns = builder.columns;
        this.highScore = builder.highScore;
        this.skipCost = builder.skipCost;
        this.previewCost = builder.previewCost;
    }

    @Override
    public String toString() {
        return id + " score=" + highScore + " unlocked=" + unlocked
                + " level=" + puzzleLevel + " coin=" + coinEnable + " timer=" + timerTileEnable;
    }

    public String getId() {
        return id;
    }

    public int getLockedPreviewResourceId() {
        return lockedPreviewResourceId;
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    /**
     * Unlocking goes only one way here: no method sets the flag back to false.
     */
    void markUnlocked() {
        this.unlocked = true;
    }

    public String getPreviewImageAsset() {
        return previewImageAsset;
    }

    public String getImageAsset() {
        return imageAsset;
    }

    public int getBadgeResouceId() {
        return badgeResouceId;
    }

    public int getPuzzleLevel() {
        return puzzleLevel;
    }

    public boolean isTimerTileEnable() {
        return timerTileEnable;
    }

    public long getTimerTileThresholdTime() {
        return timerTileThresholdTime;
    }

    public boolean isPreviewThumbnailEnable() {
        return previewThumbnailEnable;
    }

    public boolean isCoinEnable() {
        return coinEnable;
    }

    public long getCoinInterval() {
        return coinInterval;
    }

    public long getCoinDuraion() {
        return coinDuraion;
    }

    public int getRows() {
        return rows;
    }

    public int getColumns() {
        return columns;
    }

    public int getHighScore() {
        return highScore;
    }

    /**
     * The new value is stored without comparing it to the old one, so the caller decides whether
     * it is a new best.
     */
    void setHighScore(int highScore) {
        this.highScore = highScore;
    }

    public double getSkipCost() {
        return skipCost;
    }

    public double getPreviewCost() {
        return previewCost;
    }

    /**
     * Will build {@link com.ralderen.zoo.store.PuzzleResource} so you don't have to aim for all.
     *
     */
    static class Builder {
        /**
         * Values not set through the chained methods keep these defaults when build is called.
         */
        private int lockedPreviewId = R.drawable.iconlocked;
        private boolean timerTileEnable = false;
        private long timerTileThresholdTime = 30000l;
        private boolean previewThumbnailEnable = false;
        private boolean coinEnable = false;
        private long coinInterval = 150000l;
        private long coinDuraion = 10000l;
        private int rows = 3;
        private int columns = 3;
        private boolean unlocked = false;
        private int highScore = 0;
        private double skipCost = 1d;
        private double previewCost = 1d;
        private String imageAsset;
        private String previewImageAsset;
        private int puzzleLevel;
        private int badgeResouceId;

        /**
         * This builds puzzle resource with default parameters
         * @param imageAsset - path to the image (mandatory)
         * @param previewImageAsset - path to preview image (mandatory)
         * @param puzzleLevel - the level of the puzzle, picks the badge (mandatory)
         */
        public Builder(String imageAsset, String previewImageAsset, int puzzleLevel) {
            this.imageAsset = imageAsset;
            this.previewImageAsset = previewImageAsset;
            this.puzzleLevel = puzzleLevel;
            // Levels 1 to 4 each get their own badge. Any other level, such as 0 or 7, falls back
            // to the level-1 badge.
            switch (puzzleLevel) {
                case 1:
                    badgeResouceId = R.drawable.badge_level1;
                    break;
                case 2:
                    badgeResouceId = R.drawable.badge_level2;
                    break;
                case 3:
                    badgeResouceId = R.drawable.badge_level3;
                    break;
                case 4:
                    badgeResouceId = R.drawable.badge_level4;
                    break;
                default:
                    badgeResouceId = R.drawable.badge_level1;
            }
        }

        Builder enableTimerTile(long timerTileThresholdTime) {
            this.timerTileEnable = true;
            // The threshold can only be raised. For example, 45000 replaces the default 30000,
            // while 20000 or exactly 30000 keeps 30000 and only logs. The timer tile is enabled in
            // both cases.
            if (timerTileThresholdTime > this.timerTileThresholdTime) {
                this.timerTileThresholdTime = timerTileThresholdTime;
            } else {
                Log.i(TAG, "Can not set threshold timer tile time to be less then default. Using default instead - " + this.timerTileThresholdTime);
            }

            return this;
        }

        /**
         * Unlike the cost setters, these values are not checked, so zero or negative numbers are
         * accepted as given.
         */
        Builder enableCoin(long coinInterval, long coinDuration) {
            this.coinEnable = true;
            this.coinInterval = coinInterval;
            this.coinDuraion = coinDuration;
            return this;
        }

        Builder setGridSize(int rows, int columns) {
            this.rows = rows;
            this.columns = columns;
            return this;
        }

        Builder setHighScore(int highScore) {
            this.highScore = highScore;
            return this;
        }

        Builder setUnlocked(boolean unlocked) {
            this.unlocked = unlocked;
            return this;
        }

        Builder setSkipCost(double cost) {
            // Only values in the range (0, 1.5] are kept. For example, 2.0 or 0 is ignored without
            // any message, and the previous value (1 by default) stays.
            if (cost > 0d && cost <= 1.5d) {
                this.skipCost = cost;
            }

            return this;
        }

        Builder setPreviewCost(double cost) {
            // The preview cost is capped lower, at (0, 1]. Out-of-range values are ignored in the
            // same way.
            if (cost > 0d && cost <= 1d) {
                this.previewCost = cost;
            }

            return this;
        }

        Builder enablePreviewThumbnail() {
            this.previewThumbnailEnable = true;
            return this;
        }

        /**
         * Each call creates a new instance from the Builder's current values, so one Builder can
         * produce several resources.
         */
        PuzzleResource build() {
            return new PuzzleResource(this);
        }
    }
}
