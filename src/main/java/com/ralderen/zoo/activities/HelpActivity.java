/*
 * Shows a dialog-style activity with the game's progress, score, elapsed time, the point costs of
 * two hints, and a description for the current level. onCreate inflates the layout, looks up the
 * views and lets a touch outside the dialog close it. onStart reads every value from the launching
 * intent's extras, keyed by the public constants, and animates the progress bar up from zero.
 * Because the filling happens in onStart, the values are set again and the animation replays each
 * time the activity returns to the foreground.
 */
package com.ralderen.zoo.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralderen.zoo.R;
import com.ralderen.zoo.controller.GameController;

/**
 * Dialog showing the current game progress and hints
 */
public class HelpActivity extends DialogActivity {
    private static final String TAG = HelpActivity.class.getSimpleName();

    ProgressBar progressBar;
    TextView progressText;
    TextView scoreText;
    TextView timeText;
    TextView helpText;
    TextView previewHint;
    TextView finishHint;

    /**
     * Intent extra keys that callers must use when they start this activity; the first three match
     * HelpDialog's keys.
     */
    public static final String CURRENT_SCORE = "current-score";
    public static final String COMPLETED_PERCENT = "completed-percentage";
    public static final String TIME_ELAPSED = "time-elapsed";
    public static final String PUZZLE_LEVEL = "level";

    /**
     * Animation timing in milliseconds: how long the bar takes to fill, and the pause before it
     * starts.
     */
    private static final long ANIM_DURATION = 1000;
    private static final long ANIM_DELAY = 500;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_help);

        scoreText = (TextView) findViewById(R.id.score);
        timeText = (TextView) findViewById(R.id.time);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        progressText = (TextView) findViewById(R.id.progress_text);

        helpText = (TextView) findViewById(R.id.help_text);
        finishHint = (TextView) findViewById(R.id.finish_hint);
        previewHint = (TextView) findViewById(R.id.preview_hint);

        // enable to dismiss by touching outside the dialog
        setFinishOnTouchOutside(true);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The value is cut to an int for both the label and the bar, so 66.9 shows "66% done" and
        // progress 66.
        double percentage = getIntent().getDoubleExtra(COMPLETED_PERCENT, 0); // default is "no progress"
        progressText.setText((int) percentage+"% done");
        int progress = (int) (percentage);
        // request explicitly progress bar animation
        Animator animation = ObjectAnimator.ofInt(progressBar, "progress", 0, progress);
        animation.setDuration(ANIM_DURATION);
        animation.setStartDelay(ANIM_DELAY);
        animation.start();

        int currentScore = getIntent().getIntExtra(CURRENT_SCORE, 0);
        scoreText.setText( getString(R.string.score_label) + " " + currentScore );

        // If the extra is missing, getStringExtra returns null and the concatenation shows the
        // text "null".
        String time = getIntent().getStringExtra(TIME_ELAPSED);
        timeText.setText(getString(R.string.time_label) + " " + time);

        // The point costs shown come from GameController's constants, not from intent data.
        previewHint.setText(getString(R.string.preview_hint) + ": " + GameController.POINTS_PREVIEW_NUMBERS + " ");
        finishHint.setText(getString(R.string.finish_hint) + ": " + GameController.POINTS_SKIP_GAME + " ");

        // Levels 1 to 7 each get their own description; the default of -1 and any other value hide
        // the view.
        int puzzleLevel = getIntent().getIntExtra(PUZZLE_LEVEL, -1);
        switch (puzzleLevel) {
            case 1: {
                helpText.setText(R.string.dialog_paused_description_level_1);
                break;
            }
            case 2: {
                helpText.setText(R.string.dialog_paused_description_level_2);
                break;
            }
            case 3: {
                helpText.setText(R.string.dialog_paused_description_level_3);
                break;
            }
            case 4: {
                helpText.setText(R.string.dialog_paused_description_level_4);
                break;
            }
            case 5: {
                helpText.setText(R.string.dialog_paused_description_level_5);
                break;
            }
            case 6: {
                helpText.setText(R.string.dialog_paused_description_level_6);
                break;
            }
            case 7: {
                helpText.setText(R.string.dialog_paused_description_level_7);
                break;
            }
            default:
                // remove entire description view
                helpText.setVisibility(View.GONE);
        }
    }
}
