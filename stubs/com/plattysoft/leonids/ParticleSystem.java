// Stand-in for the Leonids ParticleSystem: a small working replacement written from this
// project's callers. A one-shot burst of image particles over the activity's content.
package com.plattysoft.leonids;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import java.util.Random;

/**
 * Shows a one-shot burst by adding one ImageView per particle (at most the maximum) to the
 * activity's content view, each with a random direction and a speed within the range. A single
 * linear animator then moves every particle in a straight line from the emitter's centre, fades
 * them all over the last fade-out milliseconds, and removes them when it ends.
 */
public class ParticleSystem {

    private final Activity mActivity;
    private final int mMaxParticles;
    private final int mDrawableResId;
    private final long mTimeToLive;
    private float mSpeedMin;
    private float mSpeedMax;
    private long mFadeOut;
    private Interpolator mFadeOutInterpolator;

    public ParticleSystem(Activity activity, int maxParticles, int drawableResId, long timeToLive) {
        mActivity = activity;
        mMaxParticles = maxParticles;
        mDrawableResId = drawableResId;
        mTimeToLive = timeToLive;
    }

    /** Speeds in pixels per millisecond. */
    public ParticleSystem setSpeedRange(float speedMin, float speedMax) {
        mSpeedMin = speedMin;
        mSpeedMax = speedMax;
        return this;
    }

    /** The particles fade out over their last {@code milliseconds} of life. */
    public ParticleSystem setFadeOut(long milliseconds, Interpolator interpolator) {
        mFadeOut = milliseconds;
        mFadeOutInterpolator = interpolator;
        return this;
    }

    /** Sends {@code numParticles} particles (at most the maximum) out from the emitter's centre. */
    public void oneShot(View emitter, int numParticles) {
        final ViewGroup parent = (ViewGroup) mActivity.findViewById(android.R.id.content);
        int[] emitterLocation = new int[2];
        int[] parentLocation = new int[2];
        emitter.getLocationInWindow(emitterLocation);
        parent.getLocationInWindow(parentLocation);
        float centerX = emitterLocation[0] - parentLocation[0] + emitter.getWidth() / 2f;
        float centerY = emitterLocation[1] - parentLocation[1] + emitter.getHeight() / 2f;

        Random random = new Random();
        final int count = Math.min(numParticles, mMaxParticles);
        final ImageView[] particles = new ImageView[count];
        final float[] startX = new float[count];
        final float[] startY = new float[count];
        final float[] speedX = new float[count];
        final float[] speedY = new float[count];
        for (int i = 0; i < count; i++) {
            ImageView particle = new ImageView(mActivity);
            particle.setImageResource(mDrawableResId);
            parent.addView(particle, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            particles[i] = particle;
            startX[i] = centerX - particle.getDrawable().getIntrinsicWidth() / 2f;
            startY[i] = centerY - particle.getDrawable().getIntrinsicHeight() / 2f;
            double angle = random.nextDouble() * 2 * Math.PI;
            float speed = mSpeedMin + random.nextFloat() * (mSpeedMax - mSpeedMin);
            speedX[i] = (float) Math.cos(angle) * speed;
            speedY[i] = (float) Math.sin(angle) * speed;
        }

        ValueAnimator animator = ValueAnimator.ofFloat(0f, mTimeToLive);
        animator.setDuration(mTimeToLive);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float time = (Float) animation.getAnimatedValue();
                float fadeStart = mTimeToLive - mFadeOut;
                float alpha = time < fadeStart ? 1f
                        : 1f - mFadeOutInterpolator.getInterpolation((time - fadeStart) / mFadeOut);
                for (int i = 0; i < count; i++) {
                    particles[i].setTranslationX(startX[i] + speedX[i] * time);
                    particles[i].setTranslationY(startY[i] + speedY[i] * time);
                    particles[i].setAlpha(alpha);
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                for (ImageView particle : particles) {
                    parent.removeView(particle);
                }
            }
        });
        animator.start();
    }
}
