package com.ralderen.zoo.activities;

import android.os.Bundle;

import com.ralderen.zoo.R;

/**
 * Dialog showing the leaderboard; the layout holds the LeaderboardFragment.
 */
public class LeaderboardActivity extends DialogActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super first, so the dialog window is set up before the content goes in.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_leaderboard);
    }
}
