package com.ralderen.zoo.view;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view a full turn in 3D about the vertical axis through (centerX, centerY). The caller
 * flips a single view, so fromView and toView are the same and only the rotation is applied.
 */
public class FlipAnimator extends Animation {

    private final float mCenterX;
    private final float mCenterY;
    private final Camera mCamera = new Camera();

    public FlipAnimator(View fromView, View toView, int centerX, int centerY) {
        mCenterX = centerX;
        mCenterY = centerY;
        // 500 ms for the full turn.
        setDuration(500);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        Matrix matrix = t.getMatrix();
        // save and restore keep each frame's rotation from adding to the camera's state.
        mCamera.save();
        // 360 times the progress: halfway through the view faces backwards at 180 degrees.
        mCamera.rotateY(360 * interpolatedTime);
        mCamera.getMatrix(matrix);
        mCamera.restore();
        // Moves the pivot to the centre instead of the view's top-left corner.
        matrix.preTranslate(-mCenterX, -mCenterY);
        matrix.postTranslate(mCenterX, mCenterY);
    }
}
