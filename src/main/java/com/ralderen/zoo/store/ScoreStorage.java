/*
 * Adds up every value in the high-score preferences file, where PuzzleStore saves one score per
 * puzzle.
 */
package com.ralderen.zoo.store;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class ScoreStorage {

    SharedPreferences preferences;

    public ScoreStorage(Context context) {
        this.preferences =
                context.getSharedPreferences(SharedPrefs.HIGH_SCORE, Context.MODE_PRIVATE);
    }

    public int getTotalScore() {
        int score = 0;
        for (Map.Entry entry : preferences.getAll().entrySet()) {
            // Each value is turned into a string and parsed as an integer.
            score += Integer.valueOf(entry.getValue().toString());
        }
        return score;
    }

}
