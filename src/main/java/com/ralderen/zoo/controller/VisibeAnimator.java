/*
 * Fades a view to a requested visibility when run. INVISIBLE and GONE fade it out and set the
 * visibility when the fade ends; VISIBLE shows the view first and fades it in; other values do
 * nothing. The Handler binds to the thread that builds the animator, so the delayed step runs
 * there.
 */
package com.ralderen.zoo.controller;

import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.ralderen.zoo.unit.Duration;

public class VisibeAnimator implements Runnable {

    private View view;
    private int visibility;
    private Handler handler = new Handler();
    private Duration duration;

    public VisibeAnimator(View view, int visibility, Duration duration) {
        this.view = view;
        this.visibility = visibility;
        this.duration = duration;
    }

    /**
     * Reads the view once, here, so a later change to what getView returns is not followed.
     */
    public VisibeAnimator(Viewable viewable, int visibility, Duration duration) {
        this.view = viewable.getView();
        this.visibility = visibility;
        this.duration = duration;
    }

    @Override
    public void run() {

        AlphaAnimation alphaAnimation;

        switch (visibility) {
            case View.INVISIBLE:
                alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                alphaAnimation.setDuration(duration.getValue());
                // Without fill the view snaps back to full alpha when the fade ends, so the
                // delayed setVisibility, timed to the fade length, is what keeps it hidden.
                alphaAnimation.setFillAfter(false);

                view.startAnimation(alphaAnimation);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setVisibility(View.INVISIBLE);
                    }
                }, duration.getValue());
                break;
            case View.GONE:
                alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                alphaAnimation.setDuration(duration.getValue());
                alphaAnimation.setFillAfter(false);

                view.startAnimation(alphaAnimation);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setVisibility(View.GONE);
                    }
                }, duration.getValue());
                break;
            case View.VISIBLE:
                alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                alphaAnimation.setDuration(duration.getValue());
                alphaAnimation.setFillAfter(true);

                // Visibility is set before the fade, since a view that is not visible would not
                // show the fade.
                view.setVisibility(View.VISIBLE);
                view.startAnimation(alphaAnimation);
                break;
        }
    }
}
