/*
 * Shows the result of a finished puzzle as a dialog-styled activity: the score, a title phrase
 * picked at random from the high- or low-score array, and an optional badge that bounces in with a
 * bell. Score, high-score flag and badge id are read from saved state after recreation, and
 * otherwise from the extras written by startActivity, which starts this screen for a result with
 * REQUEST_CODE. A LeaderboardFragment found by tag reports loaded players to playersListener,
 * which asks Challenges for a defeated challenger and, when one is named, schedules bonusRunnable
 * to animate the bonus score. The neutral button returns RESULT_OK and finishes, and onStop drops
 * every pending handler post.
 */
package com.ralderen.zoo.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralderen.zoo.R;
import com.ralderen.zoo.animation.AnimatorPack;
import com.ralderen.zoo.animation.HearbeatAnimation;
import com.ralderen.zoo.challenge.Challenges;
import com.ralderen.zoo.sound.SoundEffects;
import com.ralderen.zoo.store.database.Player;
import com.ralderen.zoo.store.database.UserDatabase;

import java.util.List;

public final class PuzzleCompletedActivity extends DialogActivity {

    /**
     * Key used both for the start intent's extras and for the saved-state bundle; the two keys
     * below work the same way.
     */
    private static final String SCORE = "score";

    /**
     * PuzzleActivity matches this code in onActivityResult to know the result came from this
     * screen.
     */
    public static final int REQUEST_CODE = 1;

    private static final String IS_HIGHSCORE = "is-highscore";

    private static final String BADGE_RES_ID = "badge-res-id";

    /**
     * 2 * 1000 ms = 2000 ms between heartbeats of the button, and the delay before the challenge
     * bonus animation.
     */
    private static final long HEARTBEAT = 2 * DateUtils.SECOND_IN_MILLIS;

    /**
     * Created in onCreate, before the players listener or onStop can use it.
     */
    private Challenges mChallenges;

    private int score;

    private boolean isHighScore;

    private Handler mHandler = new Handler();

    private ImageButton mButton;

    private int badgeResId;

    private TextView mScoreView;

    private String mChallengerToRemove;

    private TextView mScoreTitleView;

    /**
     * Runs when the leaderboard delivers its players, and isFinishing keeps it from scheduling the
     * bonus on a closing dialog. The result of isChallengerDefeated is passed to
     * deactivateChallenger whatever it is, but only a non-null, non-empty id queues bonusRunnable,
     * 2000 ms later.
     */
    LeaderboardFragment.PlayersListener playersListener =
            new LeaderboardFragment.PlayersListener() {
                @Override
                public void onPlayersLoaded(List<Player> players) {
                    if (!isFinishing()) {
                        String id = UserDatabase.getId(PuzzleCompletedActivity.this);
                        String challengerDefeated = mChallenges.isChallengerDefeated(players, id);
                        mChallenges.deactivateChallenger(challengerDefeated);
                        if (challengerDefeated != null && !challengerDefeated.isEmpty()) {
                            mHandler.postDelayed(bonusRunnable, HEARTBEAT);
                        }
                    }
                }
            };

    /**
     * Plays the bell, then runs three 1000 ms bounce scales from 1.5 to 1 one after another, about
     * 3000 ms in all. Each animator's listener changes its text at its own start, so the title
     * swaps to the bonus title first, then the score view shows the factor, then the multiplied
     * score, e.g. a score of 120 becomes 120 × BONUS_FACTOR.
     */
    Runnable bonusRunnable = new Runnable() {
        @Override
        public void run() {
            SoundEffects.playBoxingBell();

            Animator factorScaleIn = AnimatorPack.scale(mScoreView, 1.5f, 1f);
            factorScaleIn.setDuration(1000);
            factorScaleIn.setInterpolator(new BounceInterpolator());
            factorScaleIn.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);

                    // The escape is the multiplication sign followed by 2, so the view reads ×2
                    // during this bounce.
                    mScoreView.setText("\u00D72");
                }
            });

            Animator scoreScaleIn = AnimatorPack.scale(mScoreView, 1.5f, 1f);
            scoreScaleIn.setInterpolator(new BounceInterpolator());
            scoreScaleIn.setDuration(1000);
            scoreScaleIn.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);

                    // The score field itself is left unchanged, and only the shown text is
                    // multiplied.
                    mScoreView.setText(String.valueOf(score * Challenges.BONUS_FACTOR));
                }
            });

            Animator titleScaleIn = AnimatorPack.scale(mScoreTitleView, 1.5f, 1f);
            titleScaleIn.setInterpolator(new BounceInterpolator());
            titleScaleIn.setDuration(1000);
            titleScaleIn.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);

                    mScoreTitleView.setText(
                            R.string.challenge_bonus_title);
                }
            });

            AnimatorSet set = new AnimatorSet();
            // The order here sets the on-screen sequence: title, factor, then score.
            set.playSequentially(
                    titleScaleIn,factorScaleIn,scoreScaleIn);

            set.start();
        }
    };

    /**
     * Packs the values into extras under the same keys onCreate reads, and uses
     * startActivityForResult so the caller's onActivityResult sees REQUEST_CODE.
     */
    public static void startActivity(
            Activity parent, boolean isHighScore, int score, int badgeResId) {
        Intent startIntent = new Intent(parent, PuzzleCompletedActivity.class);
        startIntent.putExtra(SCORE, score);
        startIntent.putExtra(IS_HIGHSCORE, isHighScore);
        startIntent.putExtra(BADGE_RES_ID, badgeResId);
        parent.startActivityForResult(startIntent, REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mChallenges = new Challenges(this);
        setContentView(R.layout.dialog_completed);
        setFinishOnTouchOutside(true);
        // Sets the window animation style used when this dialog is shown and hidden.
        getWindow().getAttributes().windowAnimations = R.style.CompletedDialogAnimation;
        // Saved state wins over the intent so a recreated dialog keeps its values, and the
        // defaults false and -1 apply only when the extras lack those keys.
        if (savedInstanceState != null) {
            score = savedInstanceState.getInt(SCORE);
            isHighScore = savedInstanceState.getBoolean(IS_HIGHSCORE);
            badgeResId = savedInstanceState.getInt(BADGE_RES_ID);
        } else if (getIntent() != null && getIntent().getExtras() != null) {
            final Bundle arguments = getIntent().getExtras();
            score = arguments.getInt(SCORE);
            isHighScore = arguments.getBoolean(IS_HIGHSCORE, false);
            badgeResId = arguments.getInt(BADGE_RES_ID, -1);
        }

        ImageView badgeView = (ImageView) findViewById(R.id.badge);
        mScoreTitleView = (TextView) findViewById(R.id.score_title);
        mScoreView = (TextView) findViewById(R.id.score_number);
        TextView tagline = (TextView) findViewById(R.id.tagline);
        final ImageView shareButton = (ImageView) findViewById(R.id.share);

        final LeaderboardFragment leaderboard =
                (LeaderboardFragment) getFragmentManager().
                        findFragmentByTag(LeaderboardFragment.class.getName());
        // The listener is set here so bonus handling starts as soon as the leaderboard loads its
        // players.
        leaderboard.setChallengeListener(playersListener);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (leaderboard != null) {
                    leaderboard.share();
                }
            }
        });

        mButton = (ImageButton) findViewById(R.id.neutral_button);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The empty intent only carries RESULT_OK, which PuzzleActivity answers by
                // finishing.
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // -1 means no badge. Otherwise the badge is hidden, and after (1000 / 4) * 3 = 750 ms it
        // bounces from 1.5 to 1 scale over 1000 ms while the bell plays.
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
                    SoundEffects.playBoxingBell();
                }
            }, (DateUtils.SECOND_IN_MILLIS / 4) * 3);
        }

        // A high score gets the share tagline and a visible share button; otherwise the
        // leaderboard title is shown and share is hidden.
        if (isHighScore) {
            String[] phrases = getResources().getStringArray(R.array.new_high_score);
            // Index is floor(random * length), so for 4 phrases indexes 0 to 3 come up.
            String scoreTitle = phrases[(int) (Math.random() * phrases.length)];
            mScoreTitleView.setText(scoreTitle);
            mScoreView.setText(String.valueOf(score));
            tagline.setText(R.string.share_tagline);
            shareButton.setVisibility(View.VISIBLE);
        } else {
            String[] phrases = getResources().getStringArray(R.array.new_low_score);
            String scoreTitle =  phrases[(int) (Math.random() * phrases.length)];
            mScoreTitleView.setText(scoreTitle);
            mScoreView.setText(String.valueOf(score));
            tagline.setText(R.string.dialog_complete_leaderboard_title);
            shareButton.setVisibility(View.GONE);
        }
        mScoreView.setText(String.valueOf(score));
    }

    @Override
    public void onStart() {
        super.onStart();

        // The neutral button pulses forever with a 2000 ms gap between beats, and a fresh
        // animation is started on each start.
        final HearbeatAnimation animation = new HearbeatAnimation(mButton);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setIterationDelay(HEARTBEAT);
        mButton.startAnimation(animation);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears the delayed badge reveal and bonus animation so neither fires after the dialog
        // stops.
        mHandler.removeCallbacksAndMessages(null);
        // Deactivation is skipped during a configuration change, when the activity is only being
        // recreated.
        if (!isChangingConfigurations()) {
            mChallenges.deactivateChallenger(mChallengerToRemove);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the same three values under the keys onCreate reads on recreation.
        super.onSaveInstanceState(outState);
        outState.putInt(SCORE, score);
        outState.putBoolean(IS_HIGHSCORE, isHighScore);
        outState.putInt(BADGE_RES_ID, badgeResId);
    }

}
