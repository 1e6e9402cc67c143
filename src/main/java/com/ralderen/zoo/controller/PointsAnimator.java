package com.ralderen.zoo.controller;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

/**
 * Shows points won or lost on a tile's points label ("+10", "-10") and lets them rise and fade.
 */
public class PointsAnimator implements Runnable {

    private static final long DURATION = 1000;
    /** How far the label rises, in dp. */
    private static final float RISE_DP = 30;

    private Context mContext;
    private TextView mPointsView;
    private int mPoints;
    private int mColor;

    /**
     * @param color text colour, or -1 to keep the view's own colour
     */
    public PointsAnimator(Context context, TextView pointsView, int points, int color) {
        mContext = context;
        mPointsView = pointsView;
        mPoints = points;
        mColor = color;
    }

    @Override
    public void run() {
        // %+d always prints a sign: 10 gives "+10", -10 gives "-10" and 0 gives "+0".
        mPointsView.setText(String.format("%+d", mPoints));
        // -1 is also the int of opaque white, so passing white keeps the view's own colour.
        if (mColor != -1) {
            mPointsView.setTextColor(mColor);
        }
        // Converts dp to pixels: 30 dp at density 2 rises 60 px.
        float rise = RISE_DP * mContext.getResources().getDisplayMetrics().density;
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new TranslateAnimation(0, 0, 0, -rise));
        set.addAnimation(new AlphaAnimation(1.0f, 0.0f));
        // Set on the set, so both the rise and the fade last DURATION.
        set.setDuration(DURATION);
        mPointsView.setVisibility(View.VISIBLE);
        mPointsView.startAnimation(set);
        // As in VisibeAnimator, hide the label once the animation has had its time.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mPointsView.setVisibility(View.INVISIBLE);
            }
        }, DURATION);
    }
}
