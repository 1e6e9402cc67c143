/*
 * Keeps the player's score and shows it in a TextSwitcher. Observed Integer values add points only
 * while running, which resume sets and pause or stop clear. Each accepted change posts a text
 * refresh and publishes null to observers added through addObserver. The score survives recreation
 * through saveState and restoreState under the "score" key.
 */
package com.ralderen.zoo.controller;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextSwitcher;

import com.ralderen.zoo.animation.AnimatorPack;
import com.ralderen.zoo.unit.Duration;

import java.util.Observable;
import java.util.Observer;

public class ScoreFacade implements IGameLifecycle, IGameState, Viewable, Observer {

    private static final String TAG = ScoreFacade.class.getSimpleName();

    private static final String SCORE = "score";

    private TextSwitcher scoreView;
    private int score = 0;

    private boolean running = false;

    private Handler mHandler = new Handler();
    private com.ralderen.zoo.controller.Notifier mNotifier;

    public ScoreFacade(TextSwitcher scoreView) {
        this.scoreView = scoreView;
        mNotifier = new Notifier();
    }

    @Override
    public boolean saveState(Bundle state) {
        state.putInt(SCORE, score);
        return true;
    }

    @Override
    public boolean restoreState(Bundle state) {
        // getInt gives 0 for a missing key, and a stored value of zero or below leaves the current
        // score as it is.
        int score = state.getInt(SCORE);
        if (score > 0) {
            this.score = score;
        }
        return true;
    }

    @Override
    public void start() {
        mHandler.post(new com.ralderen.zoo.view.VisibeAnimator(getView(), View.VISIBLE, Duration.SHORT));
    }

    @Override
    public void resume() {
        running = true;
        // Adding 0 only redraws the current or restored score now that it is running.
        updateScore(0);
    }

    @Override
    public void pause() {
        running = false;
    }

    @Override
    public void stop() {
        running = false;
        // Drops a refresh that was posted but has not run yet.
        mHandler.removeCallbacks(updateScore);
    }

    @Override
    public void finish() {
        AnimatorPack.fadeOut(getView()).start();
    }

    int getScore() {
        return score;
    }

    @Override
    public View getView() {
        // Returns the switcher's parent, so start and finish fade the whole score container.
        return  (View) scoreView.getParent();
    }

    @Override
    public void update(Observable observable, Object data) {
        if(isRunning() && data instanceof Integer){
            updateScore((Integer) data);
        }
    }

    public boolean isRunning() {
        return running;
    }

    private final Runnable updateScore = new Runnable() {
        public void run() {
            scoreView.setText(String.valueOf(score));
        }
    };

    /**
     * Points may be negative, and the null published carries no value, only the signal that the
     * score changed.
     */
    private void updateScore(int points) {
        if (running) {
            score += points;
            mHandler.post(updateScore);
            mNotifier.publishChange(null);
        }
    }

    public void addObserver(Observer observer) {
        mNotifier.addObserver(observer);
    }

    /**
     * Concrete subclass, since the shared Notifier is abstract; it is built here with no
     * observers, which come later through addObserver.
     */
    final class Notifier extends com.ralderen.zoo.controller.Notifier {

        protected Notifier(Observer... obs) {
            for (Observer o : obs) {
                addObserver(o);
            }
        }

    }

}
