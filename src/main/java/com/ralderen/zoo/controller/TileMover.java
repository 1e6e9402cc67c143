/*
 * Moves a floating bitmap copy of one tile onto another tile's screen position in fixed steps. The
 * constructor reads both tiles' global rectangles, picks step sizes per axis and shows the
 * DragView, hiding the source once that view is measured. Stepping starts only when run is called
 * or posted, then repeats every 4 ms. Each step sends a PointF to observers and arrival sends
 * FINISHED; endDrag shows the source again, sends ACTION_DRAG_COMPLETED and detaches the drag
 * view.
 */
package com.ralderen.zoo.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;

import com.ralderen.zoo.unit.DragAction;
import com.ralderen.zoo.view.DragView;
import com.ralderen.zoo.view.TileLayout;

import java.util.Observable;

@Deprecated
public class TileMover extends Observable implements Runnable {

    public static final String TAG = TileMover.class.getSimpleName();
    private static final long ANIMATION_DELAY = 4;
    private static final int ANIMATION_INCREMENT = 20;
    private static final int ANIMATION_THRESHOLD = 25;

    private int incrementX;
    private int incrementY;

    /**
     * Sent to observers once the drag view reaches the target; its code is 0.
     */
    public enum Action {
        FINISHED(0);
        int code;

        Action(int code) {
            this.code = code;
        }
    }

    DragView dragView;

    private float x = 0;
    private float y = 0;
    private Handler mHandler = new Handler();
    private Rect targetRect = new Rect();
    private Rect sourceRect = new Rect();
    private TileLayout source;
    private TileLayout target;

    /**
     * The rectangles hold screen coordinates of each tile's visible part, read once here, so later
     * moves of the tiles are not followed.
     */
    private TileMover(TileLayout source, TileLayout target) {
        this.source = source;
        this.target = target;
        source.getGlobalVisibleRect(sourceRect);
        target.getGlobalVisibleRect(targetRect);
    }

    public TileMover(Context context, TileLayout source, TileLayout target) {

        this(source, target);
        this.x = sourceRect.left;
        this.y = sourceRect.top;

        float dLeft = sourceRect.left - targetRect.left;
        float dTop = sourceRect.top - targetRect.top;

        // Tiles sharing a column or row move on one axis at 20 per tick; when both offsets are
        // zero the second check wins and x gets the step.
        if (dLeft == 0 || dTop == 0) {
            if (dLeft == 0) {
                incrementX = 0;
                incrementY = ANIMATION_INCREMENT;
            }
            if (dTop == 0) {
                incrementY = 0;
                incrementX = ANIMATION_INCREMENT;
            }
        } else {
            // The steps scale with the axis ratio; for example dLeft 200 and dTop 100 give steps
            // 40 and 10. A much shorter axis still moves by at least 1 per tick.
            incrementX = Math.max(1, (int) (ANIMATION_INCREMENT * Math.abs(dLeft / dTop)));
            incrementY = Math.max(1, (int) (ANIMATION_INCREMENT * Math.abs(dTop / dLeft)));
        }

        showDragView(context);
    }


    void showDragView(Context context) {

        final Bitmap bitmap = source.getTileBitmap();

        // Without a bitmap no drag view is made and the source stays visible.
        if (bitmap != null) {

            dragView = new DragView(context, bitmap);
            addObserver(dragView);
            dragView.show(sourceRect.left, sourceRect.top);

            // Hide the source tile only once the drag view has been measured
            Runnable checkSize = new Runnable() {
                @Override
                public void run() {

                    if (dragView.getMeasuredHeight() > 0 && dragView.getMeasuredWidth() > 0) {
                        source.setVisibility(View.INVISIBLE);
                    } else {
                        mHandler.postDelayed(this, ANIMATION_INCREMENT);
                    }
                }
            };
            // First check after 50 ms, then every 20 ms until both width and height are positive.
            mHandler.postDelayed(checkSize, ANIMATION_INCREMENT + 30);
        }
    }


    @Override
    public void run() {

        // Each axis steps toward the target and snaps onto it once within one step; x at 100
        // heading to 150 with step 20 goes to 120, then 150.
        x += x - targetRect.left < 0 ? incrementX : -incrementX;
        y += y - targetRect.top < 0 ? incrementY : -incrementY;

        if (Math.abs(x - targetRect.left) <= incrementX) {
            x = targetRect.left;
        }
        if (Math.abs(y - targetRect.top) <= incrementY) {
            y = targetRect.top;
        }

        moveDragView((int) x, (int) y);

        // Snapped axes sit at distance zero, so this holds once both have arrived.
        if (Math.abs(x - targetRect.left) <= incrementX && Math.abs(y - targetRect.top) <= incrementY) {
            moveDragView((int) (targetRect.left), (int) targetRect.top);
            mHandler.removeCallbacks(this);
            setChanged();
            notifyObservers(Action.FINISHED);
        } else {
            mHandler.postDelayed(this, ANIMATION_DELAY);
        }
    }

    /**
     * Observers get the completion before the drag view is removed from them.
     */
    public void endDrag() {
        source.setVisibility(View.VISIBLE);
        setChanged();
        notifyObservers(DragAction.ACTION_DRAG_COMPLETED);
        deleteObserver(dragView);
    }

    private void moveDragView(float x, float y) {

        PointF point = new PointF();
        point.set(x, y);
        setChanged();
        notifyObservers(point);
    }

}
