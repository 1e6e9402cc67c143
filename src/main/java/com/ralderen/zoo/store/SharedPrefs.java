/*
 * Names of the SharedPreferences files and keys used across the app, each prefixed with the
 * package name.
 */
package com.ralderen.zoo.store;

/**
 * Preferences
 */
public class SharedPrefs {
    private static final String PACKAGE = "com.ralderen.zoo";
    public static final String IS_FIRST_TIME = PACKAGE + ".is-first-time-launched";
    public static final String IS_SOUND_MUTED = PACKAGE + ".is-sound-muted";
    public static final String GALLERY_SELECTION = PACKAGE + ".gallery-last-selected";
    public static final String GAME_COMPLETED = PACKAGE + ".game-completed";
    public static final String ANIMATE_HELP = PACKAGE + ".animate-help";

    /**
     * PuzzleStore keeps one entry per puzzle in the HIGH_SCORE and PUZZLE_UNLOCKED files, and
     * ScoreStorage sums HIGH_SCORE.
     */
    public static final String HIGH_SCORE = PACKAGE + ".highscore";
    public static final String PUZZLE_UNLOCKED = PACKAGE + ".unlocked";
    public static final String LEADERBOARD = PACKAGE + ".leaderboard";

    public static final String CHALLENGERS = PACKAGE + ".challengers";


}
