package com.ralderen.zoo.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralderen.zoo.unit.DragAction;

import java.util.Observable;
import java.util.Observer;

/**
 * Floating picture of a dragged tile, shown on top of the activity window. It follows the
 * PointF updates of its observable and removes itself on ACTION_DRAG_COMPLETED.
 */
public class DragView extends View implements Observer {

    private final Bitmap mBitmap;
    private final int mOffsetX;
    private final int mOffsetY;
    // Range of the left/top corner, between the source and target rects; null when not given.
    private final Rect mBounds;

    /**
     * @param bitmap  copied, so the caller may recycle it
     * @param source  screen rect the tile starts from
     * @param target  screen rect the tile may slide to
     * @param offsetX finger x inside the tile
     * @param offsetY finger y inside the tile
     */
    public DragView(Context context, Bitmap bitmap, Rect source, Rect target, int offsetX, int offsetY) {
        super(context);
        // A private immutable copy, so the caller's bitmap may be recycled while this view is
        // still drawing.
        mBitmap = bitmap.copy(bitmap.getConfig(), false);
        mOffsetX = offsetX;
        mOffsetY = offsetY;
        // Whenever source is given, target must be given too. Example: source left 100 and target
        // left 250 allow the left edge from 100 to 250.
        mBounds = source == null ? null : new Rect(Math.min(source.left, target.left),
                Math.min(source.top, target.top), Math.max(source.left, target.left),
                Math.max(source.top, target.top));
    }

    public DragView(Context context, Bitmap bitmap) {
        this(context, bitmap, null, null, 0, 0);
    }

    /**
     * Adds the view to the window at the bitmap size, its corner at (x - offsetX, y - offsetY).
     */
    public void show(int x, int y) {
        // The context must be an Activity, or this cast fails.
        ViewGroup decor = (ViewGroup) ((Activity) getContext()).getWindow().getDecorView();
        // Sized to the bitmap, so onDraw fills the view exactly.
        decor.addView(this, new FrameLayout.LayoutParams(mBitmap.getWidth(), mBitmap.getHeight()));
        move(x, y);
    }

    private void move(float x, float y) {
        // Turns the finger point into the view's top-left corner.
        x -= mOffsetX;
        y -= mOffsetY;
        if (mBounds != null) {
            // Clamps the corner to the slide range: with left 100 and right 250, a corner at 380
            // is moved to 250.
            x = Math.max(mBounds.left, Math.min(mBounds.right, x));
            y = Math.max(mBounds.top, Math.min(mBounds.bottom, y));
        }
        setX(x);
        setY(y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(mBitmap, 0, 0, null);
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof PointF) {
            move(((PointF) data).x, ((PointF) data).y);
        } else if (data == DragAction.ACTION_DRAG_COMPLETED && getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
