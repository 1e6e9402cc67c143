package com.ralderen.zoo.view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.Chronometer;

/**
 * Chronometer that keeps its elapsed time across stop and start, so the clock resumes where it
 * stopped.
 */
public class EnhancedChronometer extends Chronometer {

    private long mElapsed;
    private boolean mRunning;

    public EnhancedChronometer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void start() {
        // Runs before mRunning is set, so getElapsedTime returns the stored value: after 5000 ms,
        // base becomes now minus 5000.
        setBase(SystemClock.elapsedRealtime() - getElapsedTime());
        mRunning = true;
        super.start();
    }

    @Override
    public void stop() {
        // Read while mRunning is still true, so the live value is stored.
        mElapsed = getElapsedTime();
        mRunning = false;
        super.stop();
    }

    /**
     * @return elapsed milliseconds, live while running
     */
    public long getElapsedTime() {
        return mRunning ? SystemClock.elapsedRealtime() - getBase() : mElapsed;
    }

    public void setElapsedTime(long elapsed) {
        mElapsed = elapsed;
        // Moving the base also corrects the live reading while the clock runs.
        setBase(SystemClock.elapsedRealtime() - elapsed);
    }
}
