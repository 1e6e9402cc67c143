package com.ralderen.zoo.animation;

import android.animation.Animator;

/**
 * AnimatorListener class with cancelable listener. In case the listener is no longer active
 * (canceled) all Animator callbacks are frozen and does not do anything. Listener may become inactive
 * in case holding object may be not valid anymore.
 */
public abstract class RegisteredAnimatorListener implements Animator.AnimatorListener {
    private static final String TAG = RegisteredAnimatorListener.class.getSimpleName();
    /**
     * Starts registered. Once unregister() has been called, nothing sets it back to true, so
     * callbacks stay silent for good.
     */
    private boolean isRegistered = true;

    /**
     * The listener becomes unregistered permanently for a given object
     */
    public void unregister() {
        isRegistered = false;
    }

    /**
     * Check is listener is registered and can be used
     *
     * @return true if registered, otherwise false
     */
    public boolean isRegistered() {
        return isRegistered;
    }


    // Callbacks invoked only while the listener is registered; override as needed

    public void onAnimationStart() {
    }

    public void onAnimationRepeat() {
    }

    public void onAnimationEnd() {
    }

    public void onAnimationCancel() {
    }

    @Override
    public final void onAnimationStart(Animator animation) {
        if (isRegistered) {
            onAnimationStart();
        }
    }

    @Override
    public final void onAnimationRepeat(Animator animation) {
        if (isRegistered) {
            onAnimationRepeat();
        }
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        if (isRegistered) {
            onAnimationEnd();
        }
    }

    @Override
    public final void onAnimationCancel(Animator animation) {
        if (isRegistered) {
            onAnimationCancel();
        }
    }

}
