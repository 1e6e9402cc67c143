/*
 * Runs one puzzle session as a fragment. It reads the puzzle resource from its arguments, connects
 * score, notification, chronometer and coin facades to views in the host activity, and observes
 * tile drags and score changes. A finished drag from a DragControl calls tileMoved, which sends
 * point gains through the Notifier to the score and notification facades; score changes come back
 * through update, which turns the skip and preview buttons and the coins on or off. The lifecycle
 * callbacks pass pause, resume and stop to the facades and tile timers, and onStart depends on the
 * facades built in onActivityCreated. onGameOver freezes play, stores the high score and unlock
 * state, then opens the completion screen after a delay.
 */
package com.ralderen.zoo.controller;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LevelEndEvent;
import com.crashlytics.android.answers.LevelStartEvent;
import com.ralderen.zoo.PuzzleApp;
import com.ralderen.zoo.R;
import com.ralderen.zoo.activities.HelpActivity;
import com.ralderen.zoo.activities.PuzzleCompletedActivity;
import com.ralderen.zoo.activities.PuzzleFragment;
import com.ralderen.zoo.animation.AnimatorPack;
import com.ralderen.zoo.animation.HearbeatAnimation;
import com.ralderen.zoo.animation.RegisteredAnimatorListener;
import com.ralderen.zoo.challenge.Challenges;
import com.ralderen.zoo.sound.SoundEffects;
import com.ralderen.zoo.store.PuzzleResource;
import com.ralderen.zoo.store.PuzzleStore;
import com.ralderen.zoo.store.SharedPrefs;
import com.ralderen.zoo.store.database.Player;
import com.ralderen.zoo.store.database.UserStorage;
import com.ralderen.zoo.unit.DragAction;
import com.ralderen.zoo.unit.Duration;
import com.ralderen.zoo.view.BoardLayer;
import com.ralderen.zoo.view.EnhancedChronometer;
import com.ralderen.zoo.view.TileLayout;
import com.ralderen.zoo.view.TimerView;
import com.ralderen.zoo.view.VisibeAnimator;

import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class GameController extends Fragment implements Observer {

    private static final String TAG = GameController.class.getSimpleName();
    /**
     * Key for the wall-clock time when the tile number preview ends; it is stored in the fragment
     * arguments and also copied into saved state.
     */
    private static final String TILES_ORDER_NUMBER_ENDS_AT_STATE_SAVED = "tiles-order-number-ends-at-state";
    private static final String SCORE_STATE_SAVED = "score-state";
    private static final String CHRONOMETER_STATE_SAVED = "chronometer-state";
    private static final String TILES_COMPLETED_STATE_SAVED = "tiles-completed-state";
    private static final String IS_GAME_OVER_STATE = "is-game-over-state";
    private static final String COIN_STATE_SAVED = "coin-state";
    /**
     * Set in onActivityCreated from board size and puzzle cost, so each new controller overwrites
     * the shared static value.
     */
    public static int POINTS_SKIP_GAME;
    public static int POINTS_PREVIEW_NUMBERS;

    /**
     * Milliseconds between game over and opening the completion activity.
     */
    private static int DIALOG_COMPLETE_DELAY = 4000;
    private NotificationFacade mNotificationFacade;
    private ScoreFacade mScoreFacade;
    private Notifier mNotifier;
    private ChronometerFacade mChronometerFacade;
    private CoinFacade mCoinFacade;
    private ButtonListener mButtonListener;
    private BoardLayer mBoard;
    private PuzzleResource mPuzzleResource;
    private ToggleButton mFinishButton;
    private ToggleButton mPreviewNumbersButton;
    private ToggleButton mSoundButton;
    private ImageButton mHelpButton;
    private LinearLayout mGameActionBar;
    private SharedPreferences mAnimateHelpPrefs;
    /**
     * True after onGameOver or when the saved state shows a finished board; onResume then resumes
     * nothing and onDestroy skips the failure event.
     */
    private boolean isGameOver;
    private Handler mHandler = new Handler();

    /**
     * Number of leading tiles already rewarded; collectTilePoints pays only for indexes at or
     * above it, so a tile is never paid twice.
     */
    private int completed = 0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Bundle arguments = getArguments();
        // The puzzle resource is stored under the simple class name of PuzzleResource; later
        // callbacks read it, and some of them do not check it for null.
        mPuzzleResource = (PuzzleResource) arguments.getSerializable(PuzzleResource.class.getSimpleName());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mBoard = (BoardLayer)
                getActivity().findViewById(R.id.board_layer);

        EnhancedChronometer chronometer = (EnhancedChronometer)
                getActivity().findViewById(R.id.chronometer);

        TextSwitcher scoreSwitcher = (TextSwitcher)
                getActivity().findViewById(R.id.score);

        ViewFlipper notificationFlipper = (ViewFlipper)
                getActivity().findViewById(R.id.notification_flipper);

        // This preference file holds the "animate-help" flag, which decides whether the help
        // button pulses in onStart.
        mAnimateHelpPrefs = getActivity().getSharedPreferences(SharedPrefs.ANIMATE_HELP, Context.MODE_PRIVATE);

        mScoreFacade = new ScoreFacade(scoreSwitcher);
        mNotificationFacade = new NotificationFacade(getActivity(), notificationFlipper);

        mChronometerFacade = new ChronometerFacade(chronometer);
        mCoinFacade = new CoinFacade(getActivity(), mBoard,
                mPuzzleResource.getCoinInterval(), mPuzzleResource.getCoinDuraion());

        // Setting up Action Bar with buttons
        mGameActionBar = (LinearLayout) getActivity().findViewById(R.id.gameaction_bar);
        mFinishButton = (ToggleButton) mGameActionBar.findViewById(R.id.finish_btn);
        mPreviewNumbersButton = (ToggleButton) mGameActionBar.findViewById(R.id.previewnumbers_btn);
        mSoundButton = (ToggleButton) mGameActionBar.findViewById(R.id.sound_btn);
        mHelpButton = (ImageButton) mGameActionBar.findViewById(R.id.help_btn);

        mButtonListener = new ButtonListener();

        mFinishButton.setOnClickListener(mButtonListener);
        mPreviewNumbersButton.setOnClickListener(mButtonListener);
        mSoundButton.setOnClickListener(mButtonListener);
        mHelpButton.setOnClickListener(mButtonListener);
        // Reverse initial mute state hence toggle button state is opposite of playing state
        mSoundButton.setChecked(!SoundEffects.isMuted());
        // Skip cost is cells × points per tile × the puzzle's cost factor, cast to int; for a 4×4
        // board, 10 points per tile and a factor of 2 it is 16×10×2 = 320.
        POINTS_SKIP_GAME = (int) ((mBoard.getColumnCount() * mBoard.getRowCount()) * PuzzleResource.POINTS_TILE_COMPLETE * mPuzzleResource.getSkipCost());
        POINTS_PREVIEW_NUMBERS = (int) ((mBoard.getColumnCount() * mBoard.getRowCount()) * PuzzleResource.POINTS_TILE_COMPLETE * mPuzzleResource.getPreviewCost());

        if (savedInstanceState != null) {
            // A finished board restores nothing, and the early return also skips starting the
            // facades and showing the action bar.
            if (savedInstanceState.getBoolean(IS_GAME_OVER_STATE)) {
                // Activity was finished after game over
                isGameOver = true;
                return;
            }
            // Each facade's saveState result was stored under its own key, and restoreState runs
            // only if that facade wrote state.
            if (savedInstanceState.getBoolean(COIN_STATE_SAVED)) {
                mCoinFacade.restoreState(savedInstanceState);
            }
            if (savedInstanceState.getBoolean(CHRONOMETER_STATE_SAVED)) {
                mChronometerFacade.restoreState(savedInstanceState);
            }
            if (savedInstanceState.getBoolean(SCORE_STATE_SAVED)) {
                mScoreFacade.restoreState(savedInstanceState);
            }
            // Restoring the count stops tiles that were already rewarded from scoring again after
            // recreation.
            completed = savedInstanceState.getInt(TILES_COMPLETED_STATE_SAVED);
            // Bundle.getLong returns 0 when the key is absent, so the check below fails and no
            // preview resumes; if 6000 ms were left, the numbers show for about 6000 ms more.
            Long endsAt = savedInstanceState.getLong(TILES_ORDER_NUMBER_ENDS_AT_STATE_SAVED);

            if (System.currentTimeMillis() < endsAt) {
                showTileNumbers(endsAt - System.currentTimeMillis());
            }
        } else {
            // Only a fresh start logs a level start, and a NullPointerException from analytics is
            // reported to Crashlytics instead of ending the session.
            if (mPuzzleResource != null) {
                try {
                    Answers.getInstance().logLevelStart(new LevelStartEvent()
                            .putLevelName("Level " + mPuzzleResource.getPuzzleLevel())
                            .putCustomAttribute("Puzzle ", mPuzzleResource.getId()));
                } catch (NullPointerException ex) {
                    Crashlytics.logException(ex);
                }
            }
        }
        // Coins run only on puzzles that enable them, while the other three facades always start.
        if (mPuzzleResource.isCoinEnable()) {
            mCoinFacade.start();
        }
        mChronometerFacade.start();
        mNotificationFacade.start();
        mScoreFacade.start();
        // Posting the fade-in to the handler runs it after the current message.
        mHandler.post(new VisibeAnimator(mGameActionBar, View.VISIBLE, Duration.SHORT));
    }

    /**
     * Shows every tile's sequence number for ms milliseconds and saves the absolute end time in
     * the arguments, so onSaveInstanceState can pass the remaining preview to a recreated
     * fragment.
     */
    private void showTileNumbers(long ms) {
        for (int i = 0; i < mBoard.getChildCount(); i++) {
            TileLayout tile = (TileLayout) mBoard.getChildAt(i);
            tile.showSequenceNumber(ms);
        }
        getArguments().putLong(TILES_ORDER_NUMBER_ENDS_AT_STATE_SAVED, System.currentTimeMillis() + ms);
    }

    /**
     * Hides the numbers at once but leaves the stored end time in the arguments unchanged.
     */
    private void hideTileNumbers() {
        for (int i = 0; i < mBoard.getChildCount(); i++) {
            TileLayout tile = (TileLayout) mBoard.getChildAt(i);
            tile.hideSequenceNumber();
        }
    }

    /**
     * Scans tiles in child order, never checking the last child, and stops at the first misplaced
     * one. For example, with completed at 2, tiles 0–3 in place and tile 4 out of place, tiles 2
     * and 3 score, completed becomes 4 and the result is 2 × POINTS_TILE_COMPLETE.
     */
    int collectTilePoints() {
        TileLayout tile;
        int score = 0;
        for (int i = 0; i < mBoard.getChildCount() - 1; i++) {

            tile = (TileLayout) mBoard.getChildAt(i);

            // Tiles are checked in order until the first one that is not in its right place.
            // Each tile found in its right place for the first time is worth
            // POINTS_TILE_COMPLETE points.
            if (tile.getPosition().equals(mBoard.getPostionOf(tile))) {
                // A rewarded tile that is moved away and back has an index below completed, so it
                // is not paid again.
                if (i >= completed) {
                    score += PuzzleResource.POINTS_TILE_COMPLETE;
                    // No delay for appearance animation
                    mHandler.post(new PointsAnimator(getActivity(), tile.getPointsView(), PuzzleResource.POINTS_TILE_COMPLETE, -1));
                    completed++;
                    // Display an animation when a TileLayout is moved to its correct position
                    AnimatorPack.bounce(tile, 1, 0.9f).start();
                }
            } else {
                break;
            }
        }
        return score;
    }


    @Override
    public void update(Observable observable, Object data) {
        if (observable instanceof DragControl) {
            if (data instanceof DragAction) {
                switch ((DragAction) data) {
                    case ACTION_DRAG_COMPLETED:
                        tileMoved();
                        break;
                    default:
                        break;
                }
            }
        } else if (observable instanceof ScoreFacade.Notifier) {
            // The heartbeat starts only when a button changes from disabled to enabled, so later
            // updates do not restart it. With a skip cost of 320, a score going from 319 to 320
            // enables the finish button and starts its pulse.
            if (mScoreFacade.getScore() < POINTS_SKIP_GAME) {
                mFinishButton.setEnabled(false);
                stopHearbeat(mFinishButton);
            } else if (!mFinishButton.isEnabled()) {
                mFinishButton.setEnabled(true);
                mFinishButton.setClickable(true);
                startHearbeat(mFinishButton);
            }
            // The preview button follows the same rule against its own cost.
            if (mScoreFacade.getScore() >= POINTS_PREVIEW_NUMBERS) {
                if (!mPreviewNumbersButton.isEnabled()) {
                    mPreviewNumbersButton.setEnabled(true);
                    mPreviewNumbersButton.setClickable(true);
                    startHearbeat(mPreviewNumbersButton);
                }
            } else {
                mPreviewNumbersButton.setEnabled(false);
                stopHearbeat(mPreviewNumbersButton);

            }
            // Coins stop once the score is strictly above the skip cost and start again when it
            // drops back to it or below, on puzzles that have coins.
            if (mScoreFacade.getScore() > POINTS_SKIP_GAME) {
                mCoinFacade.stop();
            } else if (mPuzzleResource.isCoinEnable() && !mCoinFacade.isRunning()) {
                mCoinFacade.start();
            }
        }
    }

    /**
     * The pulse starts after 750 ms, repeats 4 times and waits 750 ms between iterations.
     */
    private void startHearbeat(View view) {
        HearbeatAnimation animation = new HearbeatAnimation(view);
        animation.setStartOffset(750);
        animation.setRepeatCount(4);
        animation.setIterationDelay(750);
        view.startAnimation(animation);
    }

    /**
     * Cancels only a heartbeat and leaves any other animation on the view running.
     */
    private void stopHearbeat(View view) {
        if (view.getAnimation() instanceof HearbeatAnimation) {
            view.getAnimation().cancel();
        }
    }

    /**
     * Points are published only when nonzero, and scoring runs before the win check, so the final
     * move's points are sent before onGameOver.
     */
    private void tileMoved() {
        int score = collectTilePoints();
        if (score != 0) {
            mNotifier.publishChange(score);
        }

        // Check all the tiles and see if they are properly aligned. If so, the player wins
        if (mBoard.isChildsOrdered()) {
            onGameOver();
        }
    }

    /**
     * Registers the given observers when it is built; the controller uses it to send point changes
     * and messages to the score and notification facades.
     */
    final class Notifier extends com.ralderen.zoo.controller.Notifier {
        protected Notifier(Observer... observers) {
            for (Observer observer : observers) {
                addObserver(observer);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // A new Notifier is built on each start, and onStop removes its observers.
        mNotifier = new Notifier(mScoreFacade, mNotificationFacade);

        // Coin events reach both the notification and score facades, and score changes come back
        // to this controller through update.
        mCoinFacade.addObserver(mNotificationFacade);
        mCoinFacade.addObserver(mScoreFacade);

        mScoreFacade.addObserver(GameController.this);

        // Every timer is enabled with the puzzle threshold and reports to the score facade, but it
        // starts only when its tile does not accept a drop.
        if (mPuzzleResource.isTimerTileEnable()) {
            for (int i = 0; i < mBoard.getChildCount(); i++) {
                TileLayout tile = (TileLayout) mBoard.getChildAt(i);
                TimerView timer = (TimerView) tile.findViewById(R.id.tile_timer);
                timer.enable(mPuzzleResource.getTimerTileThresholdTime());

                if (!tile.acceptDrop()) {
                    // Tile is not in it's place, therefore it's timer needs to be started
                    timer.start();
                }

                timer.addObserver(mScoreFacade);
            }
        }

        // The help button pulses on each start until help has been opened once.
        if (mAnimateHelpPrefs.getBoolean("animate-help", true)) {
            startHearbeat(mHelpButton);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        mChronometerFacade.pause();
        mScoreFacade.pause();
        mNotificationFacade.pause();
        if (mPuzzleResource.isCoinEnable()) {
            mCoinFacade.pause();
        }

        // A running preview is cut short on pause, and the button is reset by the same score rule
        // used when the preview ends normally.
        if (mPreviewNumbersButton.isChecked()) {
            hideTileNumbers();
            mPreviewNumbersButton.setChecked(false);
            if (mScoreFacade.getScore() < POINTS_PREVIEW_NUMBERS) {
                mPreviewNumbersButton.setEnabled(false);
            } else {
                mPreviewNumbersButton.setClickable(true);
                mPreviewNumbersButton.setEnabled(true);
            }
        }

        // All tile timers are paused here, but onResume resumes only the timers of tiles that do
        // not accept a drop.
        for (int i = 0; i < mBoard.getChildCount(); i++) {
            TileLayout tile = (TileLayout) mBoard.getChildAt(i);
            TimerView timer = (TimerView) tile.findViewById(R.id.tile_timer);
            timer.pause();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(COIN_STATE_SAVED, mCoinFacade.saveState(outState));
        outState.putBoolean(CHRONOMETER_STATE_SAVED, mChronometerFacade.saveState(outState));
        outState.putBoolean(SCORE_STATE_SAVED, mScoreFacade.saveState(outState));
        outState.putInt(TILES_COMPLETED_STATE_SAVED, completed);
        outState.putBoolean(IS_GAME_OVER_STATE, mBoard.isChildsOrdered());
        // Copies the preview end time from the arguments, or 0 if a preview never ran.
        outState.putLong(TILES_ORDER_NUMBER_ENDS_AT_STATE_SAVED, getArguments().getLong(TILES_ORDER_NUMBER_ENDS_AT_STATE_SAVED));
    }

    @Override
    public void onResume() {
        super.onResume();

        // After game over no facade or timer is resumed.
        if (!isGameOver) {

            mChronometerFacade.resume();
            mScoreFacade.resume();

            if (mPuzzleResource.isCoinEnable()) {
                mCoinFacade.resume();
            }

            for (int i = 0; i < mBoard.getChildCount(); i++) {
                TileLayout tile = (TileLayout) mBoard.getChildAt(i);
                if (!tile.acceptDrop()) {
                    TimerView timer = (TimerView) tile.findViewById(R.id.tile_timer);
                    timer.resume();
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mPuzzleResource.isCoinEnable()) {
            mCoinFacade.stop();
        }
        mScoreFacade.stop();
        mNotificationFacade.stop();
        mChronometerFacade.stop();
        mNotifier.deleteObservers();
        // This listener exists only after the finish button was pressed, which is why it is
        // checked for null.
        if (mButtonListener.finishAnimationListener != null) {
            mButtonListener.finishAnimationListener.unregister();
        }
    }

    @Override
    public void onDestroy() {
        // Removing all handler callbacks cancels any pending game over, notification finish and
        // completion-screen launch.
        mHandler.removeCallbacksAndMessages(null);
        // A failed level end is logged only when the activity is finishing before the puzzle is
        // solved.
        if (getActivity().isFinishing() && !isGameOver && mPuzzleResource != null) {
            try {
                Answers.getInstance().logLevelEnd(new LevelEndEvent()
                        .putLevelName("Level " + mPuzzleResource.getPuzzleLevel())
                        .putCustomAttribute("Puzzle ", mPuzzleResource.getId())
                        .putScore(mScoreFacade.getScore())
                        .putSuccess(false));
            } catch (NullPointerException ex) {
                Crashlytics.logException(ex);
            }
        }
        super.onDestroy();
    }

    /**
     * Called from tileMoved when the board is ordered, or one second after the skip animation
     * ends. It runs in this order: sound, message, pausing, stopping timers, locking buttons,
     * revealing the picture, finishing the facades, storing scores, then the delayed completion
     * screen.
     */
    public void onGameOver() {
        isGameOver = true;

        // Levels 3 and 4 play the second completion sound, and every other level plays the first.
        switch (mPuzzleResource.getPuzzleLevel()) {
            case 1:
                SoundEffects.playCompleted();
                break;
            case 2:
                SoundEffects.playCompleted();
                break;
            case 3:
                SoundEffects.playCompleted2();
                break;
            case 4:
                SoundEffects.playCompleted2();
                break;
            default:
                SoundEffects.playCompleted();

        }

        String puzzleComplete = getResources().getString(R.string.puzzle_complete);
        mNotifier.publishChange(new NotificationFacade.Message(puzzleComplete, 1500L, false));
        mChronometerFacade.pause();
        mScoreFacade.pause();

        for (int i = 0; i < mBoard.getChildCount(); i++) {
            TileLayout tile = (TileLayout) mBoard.getChildAt(i);
            TimerView timer = (TimerView) tile.findViewById(R.id.tile_timer);
            timer.stop();
        }

        mHelpButton.setEnabled(false);
        mHelpButton.setClickable(false);
        mSoundButton.setEnabled(false);
        mSoundButton.setClickable(false);
        mPreviewNumbersButton.setEnabled(false);
        mPreviewNumbersButton.setClickable(false);
        mFinishButton.setEnabled(false);
        mFinishButton.setClickable(false);
        AnimatorPack.fadeOut(250, mFinishButton, mPreviewNumbersButton, mSoundButton, mHelpButton).start();

        // The picture is revealed through the PuzzleFragment found by the simple name of its
        // class.
        PuzzleFragment fragment = (PuzzleFragment)
                getFragmentManager().findFragmentByTag(PuzzleFragment.class.getSimpleName());

        fragment.revealPuzzle();

        mChronometerFacade.formatElapsedTime();
        mChronometerFacade.finish();
        mScoreFacade.finish();
        mCoinFacade.finish();
        // The notification facade finishes 2500 ms later, while the other facades finish at once.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mNotificationFacade.finish();
            }
        }, 2500L);

        UserStorage storage = PuzzleApp.getStorage();
        Challenges challenges = new Challenges(getActivity());
        List<Player> players = storage.getAllPlayers();
        Collections.sort(players, Challenges.getComparator());
        // A non-empty challenger name means a challenger was beaten, and the final score is
        // multiplied by BONUS_FACTOR.
        String challenger = challenges.isChallengerDefeated(players, storage.getId());
        int finalScore = mScoreFacade.getScore();

        if (challenger != null && !challenger.isEmpty()) {
            finalScore *= Challenges.BONUS_FACTOR;
        }

        final int badgeId;
        final boolean record;

        // The high score is saved only when the bonus-adjusted score beats the stored one.
        if (finalScore > mPuzzleResource.getHighScore()) {
            PuzzleStore.getInstance(getActivity()).setHighScore(mPuzzleResource, finalScore);
        }

        if (!mPuzzleResource.isUnlocked()) {
            // Unlock game on first success
            PuzzleStore.getInstance(getActivity()).setUnlocked(mPuzzleResource);
        }

        // The maximum counts one tile fewer than the cells, since collectTilePoints never scores
        // the last child. A 4×4 board at 10 points per tile gives 15×10 = 150, and a final score
        // of 130 gives an efficiency of about 0.867.
        double maxScore = (mPuzzleResource.getColumns() * mPuzzleResource.getRows() - 1) * PuzzleResource.POINTS_TILE_COMPLETE;
        double efficiency = finalScore / maxScore;
        Log.v(TAG, "Puzzle efficiency: " + efficiency);

        // A record needs an efficiency above 0.8 and a final score at least as high as the
        // puzzle's high score.
        if (efficiency > 0.8 && finalScore >= mPuzzleResource.getHighScore()) {
            record = true;
        } else {
            record = false;
        }

        // A badge id of -1 means no badge is awarded.
        if (efficiency > 0.8) {
            badgeId = mPuzzleResource.getBadgeResouceId();
        } else {
            badgeId = -1;
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                PuzzleCompletedActivity.startActivity(getActivity(), record, mScoreFacade.getScore(), badgeId);
            }
        }, DIALOG_COMPLETE_DELAY);
        // Removing the observers stops any further point changes from reaching the facades.
        mNotifier.deleteObservers();

        if (mPuzzleResource != null) {
            try {
                // The success event reports the bonus-adjusted score.
                Answers.getInstance().logLevelEnd(new LevelEndEvent()
                        .putLevelName("Level " + mPuzzleResource.getPuzzleLevel())
                        .putCustomAttribute("Puzzle ", mPuzzleResource.getId())
                        .putScore(finalScore)
                        .putSuccess(true));
            } catch (NullPointerException ex) {
                Crashlytics.logException(ex);
            }
        }
    }

    /**
     * One click handler for the four action-bar buttons, which dispatches on the view id.
     */
    class ButtonListener implements View.OnClickListener {
        /**
         * Created when the finish button is pressed and kept so onStop can unregister it.
         */
        RegisteredAnimatorListener finishAnimationListener;

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.finish_btn:
                    SoundEffects.playMagicWand();
                    mFinishButton.setClickable(false);
                    stopHearbeat(mFinishButton);

                    // Skipping costs POINTS_SKIP_GAME, sent as a negative change, and tiles lose
                    // touch input and timers while the board animates into place.
                    mNotifier.publishChange(-POINTS_SKIP_GAME);
                    hideTileNumbers();

                    for (int i = 0; i < mBoard.getChildCount(); i++) {
                        TileLayout tile = (TileLayout) mBoard.getChildAt(i);
                        // Removing OnTouchListener during animation to prevent disrupting it
                        tile.setOnTouchListener(null);

                        TimerView timer = (TimerView) tile.findViewById(R.id.tile_timer);
                        timer.stop();
                    }

                    mHelpButton.setClickable(false);
                    mSoundButton.setClickable(false);
                    mPreviewNumbersButton.setClickable(false);

                    CompletePuzzleAnimator completePuzzle = new CompletePuzzleAnimator(mBoard);

                    // Setting up AnimatorListener to be called at the end of animation
                    finishAnimationListener = new RegisteredAnimatorListener() {
                        @Override
                        public void onAnimationEnd() {
                            super.onAnimationEnd();
                            mFinishButton.setChecked(false);
                            mFinishButton.setClickable(false);
                            mFinishButton.setEnabled(true);
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    onGameOver();
                                }
                            }, 1000L);

                        }
                    };
                    completePuzzle.setListener(finishAnimationListener);
                    completePuzzle.start();
                    break;
                case R.id.previewnumbers_btn:
                    SoundEffects.playWaterButton();
                    mPreviewNumbersButton.setClickable(false);
                    stopHearbeat(mPreviewNumbersButton);

                    // The preview lasts 10000 ms and costs POINTS_PREVIEW_NUMBERS. When it ends,
                    // the button stays disabled if the score is now below the cost, and is enabled
                    // again otherwise.
                    final int delay = 10000;
                    mNotifier.publishChange(new NotificationFacade.Message("Tile preview",
                            delay, true));
                    mNotifier.publishChange(-POINTS_PREVIEW_NUMBERS);
                    showTileNumbers(delay);

                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mPreviewNumbersButton.setChecked(false);
                            if (mScoreFacade.getScore() < POINTS_PREVIEW_NUMBERS) {
                                mPreviewNumbersButton.setEnabled(false);
                            } else {
                                mPreviewNumbersButton.setClickable(true);
                                mPreviewNumbersButton.setEnabled(true);
                            }
                        }
                    }, delay);
                    break;
                case R.id.sound_btn:
                    // The toggle is checked when sound plays, so muting is set to the opposite of
                    // the checked state.
                    SoundEffects.setMuted(!((ToggleButton) v).isChecked());
                    SoundEffects.playButton();
                    break;
                case R.id.help_btn:
                    SoundEffects.playButton();
                    stopHearbeat(mHelpButton);
                    // Opening help once clears the flag, so the help button stops pulsing on later
                    // starts.
                    if (mAnimateHelpPrefs.getBoolean("animate-help", true)) {
                        mAnimateHelpPrefs.edit().putBoolean("animate-help", false).apply();
                    }
                    Intent intent = new Intent(getActivity(), HelpActivity.class);
                    intent.putExtra(HelpActivity.PUZZLE_LEVEL, mPuzzleResource.getPuzzleLevel());
                    intent.putExtra(HelpActivity.CURRENT_SCORE, mScoreFacade.getScore());
                    intent.putExtra(HelpActivity.TIME_ELAPSED, mChronometerFacade.formatElapsedTime());
                    // The percentage divides the rewarded tiles by all child tiles, so 6 of 16
                    // gives 37.5.
                    intent.putExtra(HelpActivity.COMPLETED_PERCENT, (((double) completed) / mBoard.getChildCount()) * 100);
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    }
}
