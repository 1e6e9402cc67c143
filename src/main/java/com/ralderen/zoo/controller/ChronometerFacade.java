package com.ralderen.zoo.controller;

import android.os.Bundle;

import com.ralderen.zoo.animation.AnimatorPack;
import com.ralderen.zoo.view.EnhancedChronometer;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Encapsulates all of the {@link EnhancedChronometer}
 * managing logic.
 */
final class ChronometerFacade implements IGameLifecycle, IGameState {
    private static final String ELAPSED_TIME = "elapsed-time";
    private EnhancedChronometer mChronometer;

    public ChronometerFacade(EnhancedChronometer mChronometer) {
        this.mChronometer = mChronometer;
    }


    @Override
    public boolean saveState(Bundle outState) {
        // The chronometer is stopped before reading so the saved value no longer changes.
        mChronometer.stop();
        // A zero time is not written; restoreState then reads the Bundle default of 0.
        if (mChronometer.getElapsedTime() > 0) {
            outState.putLong(ELAPSED_TIME, mChronometer.getElapsedTime());
        }
        return true;
    }

    @Override
    public boolean restoreState(Bundle inState) {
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
     * Reads minutes and seconds of the elapsed millis as a calendar time, e.g. 75000 gives "1:15"
     * and 9000 gives "9 s". Hours are dropped and the result depends on the default time zone
     * offset.
     */
    String formatElapsedTime() {
        Date date = new Date(mChronometer.getElapsedTime());
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(date);
        int minutes = cal.get(Calendar.MINUTE);
        int seconds = cal.get(Calendar.SECOND);

        return (minutes > 0) ? minutes + ":" + ((seconds < 10) ? "0" + seconds : seconds) :
                seconds + " s";
    }
}
