/*
 * Builds one AnimatorSet that moves every tile whose current position differs from its expected
 * position, staggers their starts, and plays it with an optional listener.
 */
package com.ralderen.zoo.controller;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.ralderen.zoo.animation.RegisteredAnimatorListener;
import com.ralderen.zoo.unit.Position;
import com.ralderen.zoo.view.BoardLayer;
import com.ralderen.zoo.view.TileLayout;

/**
 * Visually solves the puzzle.
 */
class CompletePuzzleAnimator {
    private static final long DURATION = 1000L;
    private static final long DELAY = 100;
    private final AnimatorSet set = new AnimatorSet();
    private RegisteredAnimatorListener mCallback;
    private BoardLayer mBoard;

    CompletePuzzleAnimator(BoardLayer board) {
        this.mBoard = board;
    }

    public void setListener(RegisteredAnimatorListener callback) {
        mCallback = callback;
    }

    public void start() {
        // Guarded so that a second call while the set is playing adds no more animators.
        if (!set.isRunning()) {
            long n = 0;
            for (int i = 0; i < mBoard.getChildCount(); i++) {
                TileLayout child = (TileLayout) mBoard.getChildAt(i);
                Position actual = child.getPosition();
                Position supposed = mBoard.getPostionOf(child);
                if (!actual.equals(supposed)) {
                    Animator a = TileAnimator.move(child,
                            mBoard.getTileAt(actual));
                    // Delays accumulate only over tiles that move: the first starts after 100 ms,
                    // the second after 200 ms, the third after 300 ms.
                    n += CompletePuzzleAnimator.DELAY;
                    a.setStartDelay(n);
                    set.play(a);
                }
            }

            set.setInterpolator(new AccelerateDecelerateInterpolator());
            // The 1000 ms duration and the interpolator set on the set apply to each child
            // animator, so each move lasts one second after its own delay.
            set.setDuration(CompletePuzzleAnimator.DURATION);
            if (mCallback != null)
                set.addListener(mCallback);
            set.start();
        }
    }
}
