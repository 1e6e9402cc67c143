/*
 * Deprecated DialogFragment version of the help screen, showing progress, score and elapsed time.
 * newInstance packs the values into the fragment arguments. onCreateDialog copies them into static
 * fields, preferring saved instance state over the arguments. onStart writes those fields into the
 * views and animates the bar, and onSaveInstanceState writes the fields back so that a recreated
 * dialog reads them first. Since the fields are static, every instance shows whatever the most
 * recently created dialog loaded.
 */
package com.ralderen.zoo.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralderen.zoo.R;

/**
 * Dialog showing the current game progress
 */
@Deprecated
public class HelpDialog extends DialogFragment {
    private static final String TAG = HelpDialog.class.getSimpleName();

    ProgressBar progressBar;
    TextView progressText;
    TextView scoreText;
    TextView timeText;

    public static final String CURRENT_SCORE = "current-score";
    public static final String COMPLETED_PERCENT = "completed-percentage";
    public static final String TIME_ELAPSED = "time-elapsed";

    // beware: the data is static
    private static int mCurrentScore;
    private static String mTimeElapsed;
    private static double mPercentage;

    /**
     * Values go into the arguments Bundle rather than constructor parameters, so the framework can
     * supply them again when it recreates the fragment.
     */
    public static HelpDialog newInstance(int currentScore, double percentDone, String timeElapsed) {
        // save data to bundle
        Bundle arguments = new Bundle();
        arguments.putInt(CURRENT_SCORE, currentScore);
        arguments.putDouble(COMPLETED_PERCENT, percentDone);
        arguments.putString(TIME_ELAPSED, timeElapsed);

        HelpDialog dialog = new HelpDialog();
        dialog.setArguments(arguments);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent and returned as the dialog's content; the views are only
        // looked up here and are filled in later, in onStart.
        View rootView = inflater.inflate(R.layout.dialog_help, null, false);

        scoreText = (TextView) rootView.findViewById(R.id.score);
        timeText = (TextView) rootView.findViewById(R.id.time);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
        progressText = (TextView) rootView.findViewById(R.id.progress_text);

        return rootView;
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The framework calls this before onCreateView, so the fields are loaded before onStart
        // uses them.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Saved state holds the values from onSaveInstanceState after a recreation. If there is
        // neither saved state nor arguments, the static fields keep their earlier values, or 0 and
        // null.
        if (savedInstanceState != null) {
            mCurrentScore = savedInstanceState.getInt(CURRENT_SCORE);
            mPercentage = savedInstanceState.getDouble(COMPLETED_PERCENT);
            mTimeElapsed = savedInstanceState.getString(TIME_ELAPSED);
        } else if (getArguments() != null) {
            Bundle arg = getArguments();
            mCurrentScore = arg.getInt(CURRENT_SCORE);
            mPercentage = arg.getDouble(COMPLETED_PERCENT);
            mTimeElapsed = arg.getString(TIME_ELAPSED);
        }

        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        // Sets the window animation style on the dialog window's layout attributes.
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.windowAnimations = R.style.CompletedDialogAnimation;

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Cut to an int, so 42.8 shows "42% done" and progress 42; the animation runs 1000 ms
        // after a 500 ms delay.
        progressText.setText((int) mPercentage+"% done");
        int progress = (int) (mPercentage);
        // request explicitly progress bar animation
        Animator animation = ObjectAnimator.ofInt(progressBar, "progress", 0, progress);
        animation.setDuration(1000);
        animation.setStartDelay(500);
        animation.start();
        scoreText.setText( getString(R.string.score_label) + " " + mCurrentScore );
        timeText.setText(getString(R.string.time_label) + " " + mTimeElapsed);
    }

   @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The super call saves the fragment's own state before the three game values are added
        // under the same keys that onCreateDialog reads back.
        super.onSaveInstanceState(savedInstanceState);

        // Save the user's current game state
        savedInstanceState.putInt(CURRENT_SCORE, mCurrentScore);
        savedInstanceState.putString(TIME_ELAPSED, mTimeElapsed);
        savedInstanceState.putDouble(COMPLETED_PERCENT, mPercentage);
    }
}
