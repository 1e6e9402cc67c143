/*
 * Runs the coin mini-game on one Handler: a repeating CoinPlacerTask picks a random tile that
 * refuses drops and posts a CoinRunnable, which shows the coin, sends observers a "Find coin"
 * message and posts itself again after the coin's duration to hide it. Clicking the coin flips it,
 * sends observers a random phrase message and then the coin points, and plays a sound. Pause and
 * resume shift the shown coin and the next placement by the time spent paused, while saveState
 * keeps times as remaining milliseconds for restoreState. restoreState has to run before start for
 * a saved next-coin delay to be used.
 */
package com.ralderen.zoo.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralderen.zoo.R;
import com.ralderen.zoo.sound.SoundEffects;
import com.ralderen.zoo.store.PuzzleResource;
import com.ralderen.zoo.unit.Duration;
import com.ralderen.zoo.unit.Position;
import com.ralderen.zoo.view.BoardLayer;
import com.ralderen.zoo.view.FlipAnimator;
import com.ralderen.zoo.view.TileLayout;
import com.ralderen.zoo.view.VisibeAnimator;

import java.util.Observable;

/**
 * Handles all coin related logic. Also manages coin placement.
 */
public class CoinFacade extends Observable
        implements View.OnClickListener, IGameLifecycle, IGameState {
    private static final String TAG = CoinFacade.class.getSimpleName();
    private static final String NEXT_COIN = "next-coin";
    private static final String COIN_ENDS_IN = "coin-ends-in";
    private static final String COIN_POSITION = "coin-position";
    private static final String IS_RUNNING = "is-running";
    // uptime at which the game was paused, null when not paused
    Long pausedAt;
    private Context mContext;
    private BoardLayer mBoard;
    /**
     * The coin currently shown or last shown; replaced on each placement, resume and restore, and
     * read by onClick, pause, stop and saveState.
     */
    private CoinRunnable mCoinRunner;
    private final CoinPlacerTask mCoinPlacer;
    private long mCoinDuration;

    private boolean mRunning = false;
    private Handler mHandler = new Handler();
    /**
     * Remaining wait before the next coin, read from saved state; start uses it once and resets it
     * to 0.
     */
    private long restoredTimeBeforeNextCoin = 0;

    /**
     * @param context         context used for resources
     * @param board           puzzle board with all the possible coin positions
     * @param coinPlacerDelay interval between coins
     * @param coinDuration    how long a coin stays visible
     */
    public CoinFacade(Context context, BoardLayer board, long coinPlacerDelay,
                      long coinDuration) {
        mContext = context;
        mBoard = board;
        mCoinDuration = coinDuration;
        mCoinPlacer = new CoinPlacerTask(coinPlacerDelay);
    }

    @Override
    public boolean saveState(Bundle outState) {
        // Times are saved as what remains from now rather than as uptime stamps, so restore can
        // add them to its own clock; e.g. a coin due at 12000 with now at 9000 saves 3000.
        long now = SystemClock.uptimeMillis();
        if (mCoinPlacer.nextExecutionTime > now)
            outState.putLong(NEXT_COIN, mCoinPlacer.nextExecutionTime - now);

        if (mCoinRunner != null) {
            if (mCoinRunner.endsAt > now) {
                outState.putLong(COIN_ENDS_IN, mCoinRunner.endsAt - now);
                outState.putSerializable(COIN_POSITION,
                        mBoard.getPostionOf(mCoinRunner.tile));
            }
        }
        outState.putBoolean(IS_RUNNING, mRunning);
        return true;
    }

    @Override
    public boolean restoreState(Bundle inState) {
        // Bundle.getLong returns 0 for a missing key, so the checks below skip entries that
        // saveState left out.
        long delay = inState.getLong(NEXT_COIN);
        if (delay > 0) {
            restoredTimeBeforeNextCoin = delay;
        }
        // This value is the remaining display time, passed to CoinRunnable as its duration: a
        // saved 3000 shows the coin again for 3000 ms from now.
        long endsAt = inState.getLong(COIN_ENDS_IN);
        Position pos = (Position) inState.getSerializable(COIN_POSITION);
        if (endsAt > 0 && pos != null) {
            TileLayout tile = mBoard.getTileAt(pos);
            mCoinRunner = new CoinRunnable(tile, true, endsAt);
            mHandler.post(mCoinRunner);
        }
        mRunning = inState.getBoolean(IS_RUNNING, false);
        return true;
    }

    @Override
    public void start() {
        long startDelay;

        // A saved delay is used for the first placement only; later starts wait the full interval.
        if (restoredTimeBeforeNextCoin == 0) {
            startDelay = mCoinPlacer.repeatInterval;
        } else {
            startDelay = restoredTimeBeforeNextCoin;
            restoredTimeBeforeNextCoin = 0;
        }

        mHandler.postDelayed(mCoinPlacer, startDelay);

        // Recorded so that pause, resume and saveState can work out how long is left before the
        // placer runs.
        mCoinPlacer.nextExecutionTime =
                startDelay + SystemClock.uptimeMillis();
        mRunning = true;
    }

    @Override
    public void pause() {
        pausedAt = SystemClock.uptimeMillis();
        // Removing the pending hide leaves the coin visible while paused; resume posts a fresh
        // runnable for the remainder.
        mHandler.removeCallbacks(mCoinPlacer);
        mHandler.removeCallbacks(mCoinRunner);
    }

    @Override
    public void resume() {
        if (pausedAt != null) {
            if (mCoinRunner != null) {
                // Only a coin still on screen at the pause is brought back; e.g. paused at 10000
                // with endsAt 13000 gives a new runnable shown for 3000 ms.
                if (pausedAt < mCoinRunner.endsAt) {
                    mCoinRunner =
                            new CoinRunnable(mCoinRunner.tile, true,
                                    mCoinRunner.endsAt - pausedAt);
                    mHandler.post(mCoinRunner);
                }
            }
            // The remaining wait at the moment of pause is scheduled from now, and the recorded
            // time moves on by the time spent paused.
            mHandler.postDelayed(mCoinPlacer, mCoinPlacer.nextExecutionTime - pausedAt);
            // E.g. placer due at 15000, paused at 10000, resumed at 20000: it is posted 5000 ms
            // ahead and recorded as 25000.
            mCoinPlacer.nextExecutionTime += SystemClock.uptimeMillis() - pausedAt;
            pausedAt = null;
        }
    }

    @Override
    public void stop() {
        mHandler.removeCallbacks(mCoinPlacer);
        mHandler.removeCallbacks(mCoinRunner);
        // Clearing pausedAt makes a later resume do nothing until pause runs again.
        pausedAt = null;
        mRunning = false;
    }

    @Override
    public void finish() {
        stop();
        // Observers are dropped after stop, so later notifications reach no one.
        deleteObservers();
        mRunning = false;
    }

    public boolean isRunning() {
        return mRunning;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.coin_image:
                // Turned off at once so that further taps during the flip do not reach this
                // listener again.
                v.setClickable(false);
                ImageView imageView = (ImageView) v;
                mHandler.post(new AnimateCoin(imageView));
                /**
                 *  observer messages
                 */

                // Random phrase notification
                String[] randomVoice = mContext.getResources().getStringArray(
                        R.array.coin_collected_phrases
                );
                // The index may be any phrase's.
                String phrase = randomVoice[
                        (int) (Math.random() * randomVoice.length) +
                                0];
                // Observable only notifies after setChanged and clears the flag when it notifies,
                // so each of the two messages needs its own call; observers get the phrase first,
                // then the points.
                setChanged();
                NotificationFacade.Message message = new NotificationFacade.Message(
                        phrase, 1500L, false);
                notifyObservers(message);

                // Collect coin points
                setChanged();
                notifyObservers(PuzzleResource.POINTS_COIN_COLLECTED);

                // Sound
                SoundEffects.playCoinPickup();

                // The recorded next-placement time moves to one interval from now; this is the
                // value saveState and resume read.
                mCoinPlacer.nextExecutionTime = // eligible for next coin
                        SystemClock.uptimeMillis() +
                                mCoinPlacer.repeatInterval;
                // Setting endsAt to now makes the coin count as gone, so saveState does not save
                // it and resume does not bring it back.
                mCoinRunner.endsAt = // make it disappear
                        SystemClock.uptimeMillis();
                break;
        }
    }

    /**
     * Calculates at run time where to put the coin.
     */
    private class CoinPlacerTask implements Runnable {
        private final long repeatInterval;
        /**
         * Uptime at which the next placement is due; set by run, start, resume and onClick.
         */
        private long nextExecutionTime;

        CoinPlacerTask(long delay) {
            this.repeatInterval = delay;
        }

        private CoinPlacerTask() {
            // shouldn't be used
            throw new UnsupportedOperationException(
                    "Can not use default constructor. " +
                            "Use the one provided."
            );
        }

        @Override
        public void run() {
            TileLayout tile = pickEmptyTile();
            // Each placement replaces mCoinRunner, so only the newest coin is tracked for pause,
            // save and click.
            mCoinRunner = new CoinRunnable(tile, true, mCoinDuration);
            mHandler.post(mCoinRunner);
            // The next coin is due one interval after this one, when the repeat below runs.
            nextExecutionTime = SystemClock.uptimeMillis() +
                    repeatInterval;
            repeat(repeatInterval);
        }

        private void repeat(long delay) {
            mHandler
                    .postDelayed(this, delay);
        }

        // picks a random tile that doesn't accept drops
        TileLayout pickEmptyTile() {
            int childCount = mBoard.getChildCount();
            // The index may be any child's.
            int random = (int) (Math.random() * childCount) + 0;
            TileLayout parent = (TileLayout) mBoard.getChildAt(random);
            // A tile that accepts drops triggers another independent random draw, so the method
            // returns only once a drawn tile refuses drops.
            return parent.acceptDrop()
                    ? pickEmptyTile()
                    : parent;
        }
    }

    /**
     * Runs twice per coin: the first run, with show true, displays the coin and reposts itself
     * after duration; the second run hides it.
     */
    private class CoinRunnable implements Runnable {
        private TileLayout tile;
        private boolean show;
        private long duration;
        private long endsAt;

        CoinRunnable(TileLayout tile, boolean show, long duration) {
            this.tile = tile;
            this.show = show;
            this.duration = duration;
        }

        @Override
        public void run() {
            ImageView coin = (ImageView) tile.findViewById(R.id.coin_image);
            if (show) {
                coin.setVisibility(View.VISIBLE);
                coin.setOnClickListener(CoinFacade.this);
                coin.setClickable(tile.acceptDrop());
                // Flipping show makes the delayed repost below take the hide branch.
                show = false;

                /**
                 * Sets message to observer
                 */
                setChanged();
                notifyObservers(new NotificationFacade.Message("Find coin",
                        duration, true));

                mHandler.postDelayed(this, duration);
                // endsAt is stamped when the hide is scheduled, so it matches the due time of the
                // delayed post.
                endsAt = SystemClock.uptimeMillis() + duration;
                // uptimeMillis since boot, for pause and resume

            } else {
                // disappeared
                if (coin.getVisibility() == View.VISIBLE) {
                    // A collected coin may already be gone through the flip's fade, so only a
                    // still-visible coin is hidden here.
                    coin.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Handles the coin flipping animation.
     */
    private class AnimateCoin implements Runnable {
        ImageView coinView;

        AnimateCoin(ImageView imageView) {
            this.coinView = imageView;
        }

        @Override
        public void run() {
            // The view's center is the pivot the flip turns around.
            int centerX = coinView.getWidth() / 2;
            int centerY = coinView.getHeight() / 2;

            // Create a new 3D rotation with the supplied parameter
            // The animation listener is used to trigger the next animation
            final FlipAnimator flipAnimator =
                    new FlipAnimator(coinView, coinView, centerX, centerY);
            flipAnimator.initialize(coinView.getWidth(), coinView.getHeight(),
                    coinView.getWidth(),
                    coinView.getHeight());
            flipAnimator.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Post a runnable to hide the coin
                    mHandler.post(
                            new VisibeAnimator(
                                    coinView,
                                    View.GONE,
                                    Duration.FAST));
                    // The points text lives in the same TileLayout that holds the coin, so it is
                    // found through the coin's parent.
                    TileLayout parent = (TileLayout) coinView.getParent();
                    TextView points = (TextView) parent.findViewById(R.id.points);
                    mHandler.post(new PointsAnimator(mContext, points,
                            PuzzleResource.POINTS_COIN_COLLECTED, -1));
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            coinView.startAnimation(flipAnimator);
        }
    }
}
