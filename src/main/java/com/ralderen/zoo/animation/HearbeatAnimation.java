/*
 * Plays a heartbeat pulse on one view and repeats it with a pause between beats. Each beat is a
 * 500 ms scale from 1 to 1.16 about the view's centre, reversed once. The internal listener counts
 * beats down and posts the restart on a Handler after the iteration delay. Detaching the view or
 * calling cancel clears the stored view, which stops further restarts.
 */
package com.ralderen.zoo.animation;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;

public class HearbeatAnimation extends ScaleAnimation implements View.OnAttachStateChangeListener {
    private static final String TAG = HearbeatAnimation.class.getSimpleName();
    private long mIterationDelay = 1200;
    private int mRepeatCount = 0;
    private Handler mHandler = new Handler();

    private AnimationListener mListener;
    private View mView;

    public HearbeatAnimation(View view) {
        super(1, 1.16f, 1, 1.16f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        super.setRepeatCount(1);
        super.setRepeatMode(Animation.REVERSE);
        super.setDuration(500);
        super.setInterpolator(new OvershootInterpolator());

        // The framework listener slot is kept for InternalListener, so the caller's listener is
        // stored in mListener and receives forwarded callbacks.
        super.setAnimationListener(new InternalListener());
        super.setFillAfter(false);
        view.addOnAttachStateChangeListener(this);
        mView = view;
    }

    /**
     * Overridden so a caller's listener cannot replace InternalListener, which drives the
     * restarts.
     */
    @Override
    public void setAnimationListener(AnimationListener listener) {
        mListener = listener;
    }

    /**
     * Sets how many extra beats follow the first, not the framework repeat count, which stays at 1
     * for the reverse pass. Negative values become INFINITE.
     */
    @Override
    public void setRepeatCount(int repeatCount) {
        if (repeatCount < 0 && repeatCount != Animation.INFINITE)
            mRepeatCount = Animation.INFINITE;
        else
            mRepeatCount = repeatCount;
    }

    public void setIterationDelay(long iterationDelay) {
        mIterationDelay = iterationDelay;
    }

    @Override
    public void cancel() {
        super.cancel();
        mHandler.removeCallbacksAndMessages(null);
        if (mView != null) {
            mView.removeOnAttachStateChangeListener(this);
            mView.clearAnimation();
            mView = null;
        }
    }

    /**
     * Restarts the beat only while the view is still held. Once it is cleared, pending posts are
     * dropped instead.
     */
    Runnable repeatRunnable = new Runnable() {
        @Override
        public void run() {
            if (mView == null) {
                mHandler.removeCallbacksAndMessages(null);
            } else {
                mView.startAnimation(HearbeatAnimation.this);
            }
        }
    };

    @Override
    public void onViewAttachedToWindow(View v) {

    }

    /**
     * Dropping the view here makes the next posted restart stop the cycle rather than animate a
     * detached view.
     */
    @Override
    public void onViewDetachedFromWindow(View v) {
        v.removeOnAttachStateChangeListener(this);
        mView = null;
    }

    class InternalListener implements AnimationListener {

        @Override
        public void onAnimationEnd(Animation animation) {
            // With mRepeatCount 2, the first end leaves 1 and posts a restart, the second leaves 0
            // and posts again, and the third stops, giving three beats.
            switch (mRepeatCount) {
                case Animation.INFINITE:
                    mHandler.postDelayed(repeatRunnable, mIterationDelay);
                    break;
                case 0:
                    break;
                default:
                    mRepeatCount--;
                    mHandler.postDelayed(repeatRunnable, mIterationDelay);
                    break;
            }
            if (mListener != null)
                mListener.onAnimationEnd(animation);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            if (mListener != null)
                mListener.onAnimationRepeat(animation);
        }

        @Override
        public void onAnimationStart(Animation animation) {
            if (mListener != null)
                mListener.onAnimationStart(animation);
        }
    }
}
