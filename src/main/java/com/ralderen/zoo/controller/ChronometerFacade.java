/*
 * Adapts an EnhancedChronometer to the game's lifecycle and state interfaces: start and resume
 * both run it, pause and stop both halt it, finish fades it out, and the elapsed time is carried
 * across a Bundle.
 */
package com.ralderen.zoo.controller;

import android.os.Bundle;

import com.ralderen.zoo.animation.AnimatorPack;
import com.ralderen.zoo.view.EnhancedChronometer;

/**
 * Encapsulates all of the {@link EnhancedChronometer}
 * managing logic.
 */
final class ChronometerFacade implements IGameLifecycle, IGameState {
    private static final String ELAPSED_TIME = "elapsed-time";
    private EnhancedChronometer mChronometer;

    public ChronometerFacade(EnhancedChronometer chronometer) {
        this.mChronometer = chronometer;
    }


    @Override
    public boolean saveState(Bundle outState) {
        // Stopping first freezes the elapsed value before it is read and saved; a zero value is
        // not written, so restore then reads the Bundle default of 0.
        mChronometer.stop();
        if (mChronometer.getElapsedTime() > 0) {
            outState.putLong(ELAPSED_TIME, mChronometer.getElapsedTime());
        }
        return true;
    }

    @Override
    public boolean restoreState(Bundle inState) {
        // A missing key yields 0, which resets the chronometer to zero.
        long elapsedTime = inState.getLong(ELAPSED_TIME);
        mChronometer.setElapsedTime(elapsedTime);
        return true;
    }

    @Override
    public void start() {
        mChronometer.start();
    }

    @Override
    public void resume() {
        mChronometer.start();
    }

    @Override
    public void pause() {
        mChronometer.stop();
    }

    @Override
    public void stop() {
        mChronometer.stop();
    }

    @Override
    public void finish() {
        AnimatorPack.fadeOut(mChronometer).start();
    }


    /**
     * Reads whole minutes and seconds of the elapsed millis, e.g. 75000 gives "1:15", 9000 gives
     * "9 s" and an hour and a minute gives "61:00".
     */
    String formatElapsedTime() {
        long elapsed = mChronometer.getElapsedTime();
        int minutes = (int) (elapsed / 60000);
        int seconds = (int) (elapsed / 1000 % 60);

        // Seconds under 10 get a leading zero once minutes are shown, so 61000 gives "1:01"; under
        // a minute no padding is added.
        return (minutes > 0) ? minutes + ":" + ((seconds < 10) ? "0" + seconds : seconds) :
                seconds + " s";
    }
}
