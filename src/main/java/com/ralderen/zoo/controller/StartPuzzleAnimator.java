/*
 * Plays a puzzle's opening drop: each draggable tile on the board falls into place in turn, with a
 * tic sound on landing. Listeners added through addListener hear the whole set, and a call to
 * start while it runs is ignored.
 */
package com.ralderen.zoo.controller;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.ralderen.zoo.sound.SoundEffects;
import com.ralderen.zoo.view.BoardLayer;
import com.ralderen.zoo.view.TileLayout;

public class StartPuzzleAnimator {

    private static final long DURATION = 300;
    private static final long DELAY = 50;
    private AnimatorSet set = new AnimatorSet();

    private BoardLayer board;

    public StartPuzzleAnimator(BoardLayer board) {
        this.board = board;
    }

    public void addListener(Animator.AnimatorListener listener) {
        set.addListener(listener);
    }

    public void start() {
        if (!set.isRunning()) {
            // A finished set still holds its drops, so each run gets a new set with the listeners.
            AnimatorSet last = set;
            set = new AnimatorSet();
            if (last.getListeners() != null) {
                for (Animator.AnimatorListener listener : last.getListeners()) {
                    set.addListener(listener);
                }
            }
            // Delays add up for each draggable tile, walking children from last to first, so the
            // first tile waits 50 ms and the third 150 ms; tiles that refuse drags get no drop and
            // add no delay.
            long delay = 0;
            for (int i = board.getChildCount() - 1; i >= 0; i--) {
                final TileLayout tile = (TileLayout) board.getChildAt(i);
                if (tile.allowDrag()) {
                    Animator animator = TileAnimator.drop(tile);
                    delay += DELAY;
                    animator.setStartDelay(delay);
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            super.onAnimationStart(animator);
                            // Makes the tile visible as its fall begins, after its own start
                            // delay.
                            tile.setVisible(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            SoundEffects.playTic();
                        }
                    });
                    set.play(animator);
                }
            }
            // The set's duration and interpolator apply to every drop, so each tile falls for 300
            // ms and speeds up as it goes.
            set.setInterpolator(new AccelerateInterpolator());
            set.setDuration(DURATION);
            set.start();
        }
    }

}
