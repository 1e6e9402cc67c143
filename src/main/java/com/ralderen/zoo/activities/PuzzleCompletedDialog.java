/*
 * Fragment form of the completion dialog, showing the score, a random high- or low-score title and
 * an optional badge that bounces in, with a button that pulses like a heartbeat. newInstance
 * stores the values as arguments, and onCreateDialog copies them, or saved state after recreation,
 * into fields that onCreateView then reads, so onCreateDialog must run first for the right values
 * to appear. The neutral button finishes the hosting activity, and onStop clears pending handler
 * posts.
 */
package com.ralderen.zoo.activities;

import android.animation.Animator;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralderen.zoo.R;
import com.ralderen.zoo.animation.AnimatorPack;
import com.ralderen.zoo.animation.HearbeatAnimation;

public final class PuzzleCompletedDialog extends DialogFragment {

    private static final String SCORE = "score";

    private static final String IS_HIGHSCORE = "is-highscore";

    private static final String BADGE_RES_ID = "badge-res-id";

    /**
     * Gap of 2000 ms between beats of the neutral button's pulse.
     */
    private static final long HEARTBEAT = 2 * DateUtils.SECOND_IN_MILLIS;

    private int score;

    private boolean isHighScore;

    private Handler mHandler = new Handler();

    private ImageButton mButton;

    private int badgeResId;

    /**
     * Values travel as fragment arguments under the keys that onCreateDialog and
     * onSaveInstanceState use.
     */
    public static PuzzleCompletedDialog newInstance(
            boolean isHighScore, int score, int badgeResId) {
        final PuzzleCompletedDialog dialog = new PuzzleCompletedDialog();
        final Bundle args = new Bundle();

        args.putInt(SCORE, score);
        args.putBoolean(IS_HIGHSCORE, isHighScore);
        args.putInt(BADGE_RES_ID, badgeResId);

        dialog.setArguments(args);

        return dialog;
    }


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent and not attached; the view is returned for the fragment to
        // place.
        View view = inflater.inflate(R.layout.dialog_completed, null, false);
        ImageView badgeView = (ImageView) view.findViewById(R.id.badge);
        final TextView title = (TextView) view.findViewById(R.id.score_title);
        TextView scoreView = (TextView) view.findViewById(R.id.score_number);

        mButton = (ImageButton) view.findViewById(R.id.neutral_button);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishes the whole hosting activity rather than only dismissing this dialog.
                getActivity().finish();
            }
        });

        // -1 means no badge. Otherwise the badge is hidden, and after (1000 / 4) * 3 = 750 ms it
        // bounces from 1.5 to 1 scale over 1000 ms, with no bell, unlike PuzzleCompletedActivity.
        if (badgeResId != -1) {
            badgeView.setImageResource(badgeResId);
            badgeView.setVisibility(View.INVISIBLE);
            final Animator scaleIn = AnimatorPack.scale(badgeView, 1.5f, 1f);
            scaleIn.setInterpolator(new BounceInterpolator());
            scaleIn.setDuration(1000);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scaleIn.start();
                }
            }, (DateUtils.SECOND_IN_MILLIS / 4) * 3);
        }

        // High and low scores differ here only in which phrase array the title comes from.
        if (isHighScore) {
            final String[] phrases = getResources().getStringArray(R.array.new_high_score);
            // Index floor(random * length) can pick any phrase.
            final String scoreTitle = phrases[(int) (Math.random() * phrases.length)];
            title.setText(scoreTitle);
            scoreView.setText(String.valueOf(score));
        } else {
            final String[] phrases = getResources().getStringArray(R.array.new_low_score);
            final String scoreTitle =  phrases[(int) (Math.random() * phrases.length)];
            title.setText(scoreTitle);
            scoreView.setText(String.valueOf(score));
        }
        scoreView.setText(String.valueOf(score));
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Saved state takes precedence over arguments, and the defaults false and -1 apply only
        // when the arguments lack those keys.
        if (savedInstanceState != null) {
            score = savedInstanceState.getInt(SCORE);
            isHighScore = savedInstanceState.getBoolean(IS_HIGHSCORE);
            badgeResId = savedInstanceState.getInt(BADGE_RES_ID);
        } else if (getArguments() != null) {
            final Bundle arguments = getArguments();
            score = arguments.getInt(SCORE);
            isHighScore = arguments.getBoolean(IS_HIGHSCORE, false);
            badgeResId = arguments.getInt(BADGE_RES_ID, -1);
        }

        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Touching outside the dialog cancels it.
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().getAttributes().windowAnimations = R.style.CompletedDialogAnimation;
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Started on each start with infinite repeats, 2000 ms apart.
        final HearbeatAnimation animation = new HearbeatAnimation(mButton);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setIterationDelay(HEARTBEAT);
        mButton.startAnimation(animation);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops the delayed badge reveal so it cannot run after the dialog stops.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the fields under the keys onCreateDialog reads back on recreation.
        super.onSaveInstanceState(outState);
        outState.putInt(SCORE, score);
        outState.putBoolean(IS_HIGHSCORE, isHighScore);
        outState.putInt(BADGE_RES_ID, badgeResId);
    }

}
