/*
 * Builds tile animations through translation properties, leaving layout positions unchanged.
 */
package com.ralderen.zoo.controller;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;

import com.ralderen.zoo.view.TileLayout;

public class TileAnimator {

    public static final String TAG = TileAnimator.class.getSimpleName();

    /**
     * Slides source onto target's layout position by animating translation from 0; source left 100
     * and target left 300 give translationX 0 to 200. The caller starts the returned set.
     */
    public static Animator move(TileLayout source, TileLayout target) {

        float left = source.getLeft();
        float top = source.getTop();

        float dLeft = -(left - target.getLeft());
        float dTop = -(top - target.getTop());

        ObjectAnimator animatorX = ObjectAnimator.ofFloat(source, "translationX", 0f, dLeft);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(source, "translationY", 0f, dTop);

        AnimatorSet set = new AnimatorSet();
        set.play(animatorX).with(animatorY);

        return set;

    }

    public static Animator drop(TileLayout tileLayout) {

        // The tile starts 400 pixels above its place.
        return ObjectAnimator.ofFloat(tileLayout, "translationY", -400f, 0f);
    }

}
