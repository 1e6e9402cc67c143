/*
 * Main screen: a horizontal gallery of puzzle previews, where tapping one opens PuzzleActivity and
 * stores the chosen position in preferences. Three RegisteredCallback objects connect PuzzleStore
 * to the screen. puzzleCallback fills the adapter; levelUnlockedCallback plays the rabbit and
 * label celebration, plus a rating button on some levels; gameCompletedCallback plays the finale
 * and saves completion. The callbacks are registered in onStart and unregistered in onStop, and
 * onStop also clears every pending Handler post. Once the completion flag is set, neither level
 * callback is registered and the score count-up is skipped. Each start also runs the cloud and
 * grass animations, sets the sync alarm and clears the challenge notification.
 */
package com.ralderen.zoo.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.CycleInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.RatingEvent;
import com.ralderen.zoo.R;
import com.ralderen.zoo.animation.AnimatorPack;
import com.ralderen.zoo.animation.HearbeatAnimation;
import com.ralderen.zoo.callbacks.OnCompletedListener;
import com.ralderen.zoo.challenge.Challenges;
import com.ralderen.zoo.sound.SoundEffects;
import com.ralderen.zoo.store.PuzzleResource;
import com.ralderen.zoo.store.PuzzleStore;
import com.ralderen.zoo.store.RegisteredCallback;
import com.ralderen.zoo.store.ScoreStorage;
import com.ralderen.zoo.store.SharedPrefs;
import com.ralderen.zoo.store.database.SyncCoordinator;
import com.plattysoft.leonids.ParticleSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * This is main view of the application
 * It allows user to choose a puzzle,
 * act as a launch pad to the puzzles
 */
public class GalleryActivity extends Activity implements AdapterView.OnItemClickListener {
    private static final String TAG = GalleryActivity.class.getSimpleName();
    private Gallery mPreviewGallery;
    private GalleryImageAdapter mAdapter;
    private TextView mLevelUnlockedLabel;
    private ImageView mRabbit;
    /**
     * Static, so it is shared by every instance of this activity. It is loaded from preferences in
     * onCreate and set to true by gameCompletedCallback.
     */
    private static boolean sGameCompleted;
    /**
     * Three preference files hold the last selected gallery position, the game-completed flag and
     * the leaderboard "discovered" flag.
     */
    private SharedPreferences mSelectionPrefs;
    private SharedPreferences mGameCompletedPrefs;
    private SharedPreferences mLeaderboardPrefs;
    /**
     * Every delayed action on this screen is posted through this handler, so the single
     * removeCallbacksAndMessages(null) in onStop cancels them all.
     */
    private Handler mHandler = new Handler();
    private LinearLayout mRankButton;
    private TextView mTotalScore;
    private PuzzleStore mPuzzleStore;
    /**
     * Replaces the adapter contents with the store's puzzles and then restores the saved
     * selection.
     */
    RegisteredCallback<Collection<PuzzleResource>> puzzleCallback = new RegisteredCallback<Collection<PuzzleResource>>() {
        @Override
        public void onSuccess(Collection<PuzzleResource> result) {
            if (mAdapter != null) {
                mAdapter.clear();
                mAdapter.addAll(result);
                mAdapter.notifyDataSetChanged();
                // onStart sets the selection before the puzzles are loaded, when the adapter may
                // still be empty; setting it again here applies it to the loaded items.
                mPreviewGallery.setSelection(mSelectionPrefs.getInt("last-selected", 0));
            } else {
                Log.v(TAG, "Adapter is null skipping loading the data");
            }
        }
    };

    /**
     * Plays the unlock celebration: the rabbit slides in, then the label, and on some levels the
     * rating button. All of them slide out again about ten seconds later.
     */
    RegisteredCallback<Integer> levelUnlockedCallback = new RegisteredCallback<Integer>() {
        @Override
        public void onSuccess(Integer nextLevel) {
            // Levels 3, 5 and 7 add the rating button. For example, nextLevel 5 plays rabbit,
            // label and button, while nextLevel 4 plays only rabbit and label.
            List<Integer> rateIndices = Arrays.asList(3, 5, 7);
            // Created once so that the button's appear listener can start it and the dismiss
            // listener can cancel it.
            final HearbeatAnimation heartbeat = new HearbeatAnimation(mRankButton);
            heartbeat.setIterationDelay(1200);
            heartbeat.setRepeatCount(2);
            // build set of animations to be invoked when the level is unlocked
            final Animator appearButton = AnimatorPack.scale(mRankButton, 2.0f, 1.0f);
            appearButton.setInterpolator(new BounceInterpolator());
            appearButton.setDuration(750);

            // When the button finishes bouncing in, the five stars bounce after a 500 ms delay.
            // The heartbeat starts 1500 ms after the button lands, through the handler so onStop
            // can cancel it.
            appearButton.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    Animator bounce = AnimatorPack.bounce(100, 1.0f, 1.2f,
                            mRankButton.findViewById(R.id.star1),
                            mRankButton.findViewById(R.id.star2),
                            mRankButton.findViewById(R.id.star3),
                            mRankButton.findViewById(R.id.star4),
                            mRankButton.findViewById(R.id.star5));
                    bounce.setStartDelay(500);
                    bounce.start();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mRankButton.startAnimation(heartbeat);
                        }
                    }, 1500);
                }
            });

            // Cancelling the heartbeat when the slide-out starts stops the button from pulsing
            // while it leaves.
            Animator dismissButton = AnimatorPack.slideOut(mRankButton, AnimatorPack.Direction.LEFT);
            dismissButton.setInterpolator(new OvershootInterpolator());
            dismissButton.setDuration(750);
            dismissButton.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    heartbeat.cancel();
                    SoundEffects.playWhoosh();
                }
            });

            Animator appearLabel = AnimatorPack.scale(mLevelUnlockedLabel, 2.0f, 1.0f);
            appearLabel.setInterpolator(new BounceInterpolator());
            appearLabel.setDuration(750);

            Animator dismissLabel = AnimatorPack.slideOut(mLevelUnlockedLabel, AnimatorPack.Direction.BOTTOM);
            dismissLabel.setInterpolator(new OvershootInterpolator());
            dismissLabel.setDuration(750);
            dismissLabel.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    SoundEffects.playWhoosh();
                }
            });

            // Playing the bottom and right slides together gives the rabbit a diagonal entrance
            // from the lower right corner.
            AnimatorSet appearRabbit = new AnimatorSet();
            appearRabbit.playTogether(
                    AnimatorPack.slideIn(mRabbit, AnimatorPack.Direction.BOTTOM),
                    AnimatorPack.slideIn(mRabbit, AnimatorPack.Direction.RIGHT));
            appearRabbit.setDuration(750);
            AnimatorSet dismissRabbit = new AnimatorSet();
            dismissRabbit.playTogether(
                    AnimatorPack.slideOut(mRabbit, AnimatorPack.Direction.BOTTOM),
                    AnimatorPack.slideOut(mRabbit, AnimatorPack.Direction.RIGHT));
            dismissRabbit.setDuration(750);
            dismissRabbit.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    SoundEffects.playWhoosh();
                }
            });

            AnimatorSet setOfAnimations = new AnimatorSet();
            // Both the appear and dismiss sequences use the same level test, so the button leaves
            // only if it appeared.
            if (rateIndices.contains(nextLevel)) {
                setOfAnimations.playSequentially(appearRabbit, appearLabel, appearButton);
            } else {
                setOfAnimations.playSequentially(appearRabbit, appearLabel);
            }
            AnimatorSet setOfDismissAnimations = new AnimatorSet();
            if (rateIndices.contains(nextLevel)) {
                setOfDismissAnimations.playSequentially(dismissRabbit, dismissLabel, dismissButton);
            } else {
                setOfDismissAnimations.playSequentially(dismissRabbit, dismissLabel);
            }

            // Plays the woop sound as the rabbit starts. When it lands, up to 100 particles, each
            // living 1500 ms, burst from the label (70 emitted at once), and the next-level sound
            // plays.
            appearRabbit.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    SoundEffects.playWoop();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    new ParticleSystem(GalleryActivity.this, 100, R.drawable.particle_start, 1500)
                            .setSpeedRange(0.2f, 0.5f)
                            .setFadeOut(300, new AccelerateDecelerateInterpolator())
                            .oneShot(mLevelUnlockedLabel, 70);
                    SoundEffects.playNextLevel();
                }
            });
            // invoke animation
            setOfAnimations.start();
            // Both sets start together, but dismissal waits 10 s. The appear chain takes 1.5 s (or
            // 2.25 s with the button), so the celebration stays on screen for roughly 8 s before
            // sliding away.
            setOfDismissAnimations.setStartDelay(10000);
            setOfDismissAnimations.start();

        }
    };

    /**
     * Runs the end-of-game finale: it saves completion, hides the banner, drops the curtains and
     * shows the rating button.
     */
    RegisteredCallback<Void> gameCompletedCallback = new RegisteredCallback<Void>() {
        @Override
        public void onSuccess(Void result) {
            // The flag is saved and the callback unregisters itself, so this activity plays the
            // finale once. Later onStarts see sGameCompleted and skip registering it again.
            sGameCompleted = true;
            mGameCompletedPrefs.edit().putBoolean("game-completed", sGameCompleted).apply();
            unregister();
            final ViewGroup bannerFrame = (ViewGroup) findViewById(R.id.banner_frame);
            final ImageView curtains = (ImageView) findViewById(R.id.curtains);
            // Looks up the same view as mRankButton, through the same id.
            final ViewGroup rankButton = (ViewGroup) findViewById(R.id.rank_game_btn);
            Animator curtainsSlideIn = AnimatorPack.slideIn(curtains, AnimatorPack.Direction.TOP);
            curtainsSlideIn.setDuration(2000);
            curtainsSlideIn.setInterpolator(new AccelerateDecelerateInterpolator());
            curtainsSlideIn.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    SoundEffects.playWin();
                }
            });
            Animator rateAppear = AnimatorPack.scale(rankButton, 2.0f, 1.0f);
            rateAppear.setInterpolator(new BounceInterpolator());
            rateAppear.setDuration(1000);

            rateAppear.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    Animator bounce = AnimatorPack.bounce(100, 1.0f, 1.2f,
                            mRankButton.findViewById(R.id.star1),
                            mRankButton.findViewById(R.id.star2),
                            mRankButton.findViewById(R.id.star3),
                            mRankButton.findViewById(R.id.star4),
                            mRankButton.findViewById(R.id.star5));
                    bounce.setStartDelay(500);
                    bounce.start();
                }
            });

            // Started on its own rather than in the sequence, with a 10 s delay. In portrait the
            // finale ends at about 6.5 s (1 s delay + 2.5 s banner + 2 s curtains + 1 s button),
            // so the button stays about 3.5 s before sliding out; in landscape the finale ends at
            // 3 s.
            Animator dismissButton = AnimatorPack.slideOut(mRankButton, AnimatorPack.Direction.LEFT);
            dismissButton.setInterpolator(new OvershootInterpolator());
            dismissButton.setDuration(750);
            dismissButton.setStartDelay(10000);
            dismissButton.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    SoundEffects.playWhoosh();
                }
            });

            Animator slide = AnimatorPack.slideOut(bannerFrame, AnimatorPack.Direction.RIGHT);
            slide.setDuration(2500);
            // CycleInterpolator(3) moves translationY through three up-and-down wobbles of up to
            // 10 px while the banner slides out to the right.
            ObjectAnimator cycle = ObjectAnimator.ofFloat(bannerFrame, "translationY", 0f, 10f);
            cycle.setInterpolator(new CycleInterpolator(3));
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(cycle, slide);
            animatorSet.setDuration(2500);
            animatorSet.setStartDelay(1000);
            AnimatorSet setOfAnimations = new AnimatorSet();
            // Landscape leaves out the banner slide; portrait and any other orientation play it
            // before the curtains.
            switch (getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    setOfAnimations.playSequentially(animatorSet, curtainsSlideIn, rateAppear);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    setOfAnimations.playSequentially(curtainsSlideIn, rateAppear);
                    break;
                default:
                    setOfAnimations.playSequentially(animatorSet, curtainsSlideIn, rateAppear);
                    break;
            }
            setOfAnimations.start();
            dismissButton.start();
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar so the scene fills the screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_gallery);
        mSelectionPrefs = getSharedPreferences(SharedPrefs.GALLERY_SELECTION, Context.MODE_PRIVATE);
        mGameCompletedPrefs = getSharedPreferences(SharedPrefs.GAME_COMPLETED, Context.MODE_PRIVATE);
        mLeaderboardPrefs = getSharedPreferences(SharedPrefs.LEADERBOARD, Context.MODE_PRIVATE);
        // Restores completion from preferences. A finished game opens straight into the end state,
        // with curtains shown and the banner hidden, and the completion callback unregistered.
        sGameCompleted = mGameCompletedPrefs.getBoolean("game-completed", false);
        if (sGameCompleted) {
            findViewById(R.id.banner_frame).setVisibility(View.INVISIBLE);
            findViewById(R.id.curtains).setVisibility(View.VISIBLE);
            gameCompletedCallback.unregister();
        }
        mTotalScore = (TextView) findViewById(R.id.score_number);
        // Tapping the banner marks the leaderboard as discovered, so onStart stops adding the
        // score heartbeat. It also stops the current heartbeat and bold style, then opens the
        // leaderboard.
        findViewById(R.id.banner_frame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLeaderboardPrefs.edit().putBoolean("discovered", true).apply();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        stopHearbeat(mTotalScore);
                        mTotalScore.setTypeface(null, Typeface.NORMAL);

                    }
                });
                Intent i = new Intent(GalleryActivity.this, LeaderboardActivity.class);
                startActivity(i);
            }
        });
        mPuzzleStore = PuzzleStore.getInstance(GalleryActivity.this);
        // The store keeps these callback objects, and onStart and onStop register and unregister
        // them.
        mPuzzleStore.setLevelUnlockedCallback(levelUnlockedCallback);
        mPuzzleStore.setGameCompletedCallback(gameCompletedCallback);
        // The adapter starts empty and is filled when puzzleCallback receives the store's results.
        mAdapter = new GalleryImageAdapter(this, 0, new ArrayList<PuzzleResource>());
        mPreviewGallery = (Gallery) findViewById(R.id.gallery);
        mPreviewGallery.setAdapter(mAdapter);
        mPreviewGallery.setOnItemClickListener(this);
        mRabbit = (ImageView) findViewById(R.id.rabbit);
        mLevelUnlockedLabel = (TextView) findViewById(R.id.text_label);
        mRankButton = (LinearLayout) findViewById(R.id.rank_game_btn);
        // Tries the store app's market URI first and falls back to the web listing when no
        // activity can handle it. Either way, a rating event is logged with the current level.
        mRankButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String appPackageName = GalleryActivity.this.getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                Answers.getInstance().logRating(new RatingEvent().putContentName("Level "
                        + mPuzzleStore.getCurrentLevel()));
            }
        });
        // Shown only on a fresh creation, not on recreation. A total score above 0 picks the
        // welcome-back message, and 0 or less picks the help message.
        if (savedInstanceState == null) {
            ScoreStorage storage = new ScoreStorage(this);
            final DialogFragment welcomeDialog;
            if (storage.getTotalScore() > 0) {
                welcomeDialog = WelcomeDialog.newInstance(WelcomeDialog.Type.WELCOME_BACK);
            } else {
                welcomeDialog = WelcomeDialog.newInstance(WelcomeDialog.Type.WELCOME_HELP);
            }

            // The 750 ms delay goes through mHandler, so if the activity stops first, onStop
            // removes the post and the dialog never appears.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    welcomeDialog.show(getFragmentManager(), getResources().getString(R.string.welcome));
                }
            }, 750);
        }

        // Logs an analytics event when the activity was opened from the challenge notification's
        // action.
        if (getIntent() != null && Challenges.NOTIFICATION_INTENT_ACTION.equals(getIntent().getAction())) {
            Answers.getInstance().logCustom(new CustomEvent("Challenge")
                    .putCustomAttribute("Notification", "Clicked"));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The sync alarm is set on every start, and any shown challenge notification is cancelled.
        SyncCoordinator.setAlarm(GalleryActivity.this);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(Challenges.CHALLENGE_NOTIFICATION_ID);

        int lastSelected = mSelectionPrefs.getInt("last-selected", 0);
        mPreviewGallery.setSelection(lastSelected);
        // After the game is complete, level-unlock and completion events are no longer handled.
        if (!sGameCompleted) {
            levelUnlockedCallback.register();
            gameCompletedCallback.register();
        }
        puzzleCallback.register();
        // Results are delivered to puzzleCallback, which must be registered before this call.
        mPuzzleStore.loadAvailablePuzzles(puzzleCallback);
        ImageView leftCloud = (ImageView) findViewById(R.id.cloud_left);
        ImageView rightCloud = (ImageView) findViewById(R.id.cloud_right);
        // The set's CycleInterpolator(2) makes each cloud follow 400·sin(4πt), so it drifts out to
        // +400 px and back to −400 px twice. The left cloud does this over 3 minutes and the right
        // over 5.
        ObjectAnimator cloudsAnimatorLeft = ObjectAnimator.ofFloat(leftCloud, "translationX", 0, 400);
        cloudsAnimatorLeft.setDuration(180000);
        ObjectAnimator cloudsAnimatorRight = ObjectAnimator.ofFloat(rightCloud, "translationX", 0, 400);
        cloudsAnimatorRight.setDuration(300000);

        AnimatorSet cloudsAnimatorSet = new AnimatorSet();
        cloudsAnimatorSet.play(cloudsAnimatorLeft).with(cloudsAnimatorRight);
        cloudsAnimatorSet.setInterpolator(new CycleInterpolator(2));
        cloudsAnimatorSet.start();

        ImageView grassUnder = (ImageView) findViewById(R.id.grass_under);
        ImageView grassOver = (ImageView) findViewById(R.id.grass_over);
        // With CycleInterpolator(10), the front grass sways between −50 and +50 px ten times over
        // 5 minutes. Meanwhile both grass layers grow from 20% to full height in 2 s.
        ObjectAnimator grassHorizontal = ObjectAnimator.ofFloat(grassOver, "translationX", 0, -50);
        grassHorizontal.setDuration(300000);
        grassHorizontal.setInterpolator(new CycleInterpolator(10));

        ObjectAnimator grassDown = ObjectAnimator.ofFloat(grassUnder, "scaleY", 0.2f, 1);
        grassDown.setDuration(2000);
        ObjectAnimator grassOverDown = ObjectAnimator.ofFloat(grassOver, "scaleY", 0.2f, 1);
        grassOverDown.setDuration(2000);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(grassHorizontal).with(grassDown).with(grassOverDown);
        animatorSet.start();
        // Keeps pulsing the bold score until the banner has been tapped once.
        if (!mLeaderboardPrefs.getBoolean("discovered", false)) {
            mTotalScore.setTypeface(null, Typeface.BOLD);
            startHearbeat(mTotalScore);
        }

        // Counts the score label up from 0 to the stored total on each start, but only while the
        // game is unfinished.
        if (!sGameCompleted) {
            ScoreStorage scores = new ScoreStorage(GalleryActivity.this);
            int totalScore = scores.getTotalScore();
            Counter scoreCounter = new Counter(0, totalScore, mTotalScore);
            mHandler.post(scoreCounter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removes every pending post: counter ticks, the welcome dialog, and the delayed heartbeat
        // start.
        mHandler.removeCallbacksAndMessages(null);
        puzzleCallback.unregister();
        levelUnlockedCallback.unregister();
        gameCompletedCallback.unregister();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Relies on the tapped item view's tag holding its PuzzleResource, which is passed to the
        // puzzle screen under the class's simple name.
        PuzzleResource resource = (PuzzleResource) v.getTag();
        Intent i = new Intent(this, PuzzleActivity.class);
        i.putExtra(PuzzleResource.class.getSimpleName(), resource);
        startActivity(i);
        // commit() writes synchronously, so the position is already saved when onStart reads it
        // again.
        mSelectionPrefs.edit().putInt("last-selected", position).commit();
    }

    /**
     * Pulses forever, starting after 750 ms with 750 ms between beats, until stopHearbeat cancels
     * it.
     */
    private void startHearbeat(View v) {
        HearbeatAnimation heartbeat = new HearbeatAnimation(v);
        heartbeat.setStartOffset(750);
        heartbeat.setRepeatCount(HearbeatAnimation.INFINITE);
        heartbeat.setIterationDelay(750);
        v.startAnimation(heartbeat);
    }

    /**
     * Cancels the view's animation only if it is a heartbeat, leaving any other animation running.
     */
    private void stopHearbeat(View v) {
        if (v.getAnimation() instanceof HearbeatAnimation) {
            v.getAnimation().cancel();
        }
    }

    /**
     * Runnable that animates a number upward on the handler, moving in large steps first and then
     * smaller ones, with one tick every SPEED milliseconds.
     */
    class Counter implements Runnable {
        private final String TAG = Counter.class.getSimpleName();
        private final long SPEED = 50;
        private int counter;
        private int end;
        private TextView tv;
        private OnCompletedListener mCallback;
        int digitCount;

        Counter(int start, int end, TextView tv) {
            counter = start;
            this.end = end;
            this.tv = tv;
            // Counts the digits of the span, for example 0 to 1234 gives "1234", or 4 digits.
            digitCount = String.valueOf(Math.abs(end - start)).length();
            mHandler.removeCallbacks(this);
        }

        /**
         * Returns 10^(digitCount−1) for 2 to 5 digits, and 1 for anything else, including 0.
         */
        int getStep() {
            int step = 1;
            switch (digitCount) {
                case 2:
                    step = 10;
                    break;
                case 3:
                    step = 100;
                    break;
                case 4:
                    step = 1000;
                    break;
                case 5:
                    step = 10000;
                    break;
            }
            return step;
        }


        /**
         * Adds the step while it fits, then drops a digit. For end 1234 the counter shows 1000,
         * then 1100 and 1200, then 1210 to 1230, then 1231 to 1234. After that digitCount falls to
         * 0 and the completion callback runs if one is set.
         */
        @Override
        public void run() {
            int step = getStep();
            if (counter + step <= end) {
                counter += step;
                tv.setText(String.valueOf(counter));
                mHandler.postDelayed(this, SPEED);
            } else if (digitCount > 0) {
                digitCount--;
                mHandler.postDelayed(this, SPEED);
            } else if (mCallback != null) {
                mCallback.onCompleted();
            }
        }
    }
}
