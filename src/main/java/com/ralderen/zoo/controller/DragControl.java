package com.ralderen.zoo.controller;

import static com.ralderen.zoo.unit.DragAction.ACTION_CANCEL;
import static com.ralderen.zoo.unit.DragAction.ACTION_DRAG;
import static com.ralderen.zoo.unit.DragAction.ACTION_DRAG_X;
import static com.ralderen.zoo.unit.DragAction.ACTION_DRAG_Y;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.ralderen.zoo.sound.SoundEffects;
import com.ralderen.zoo.unit.DragAction;
import com.ralderen.zoo.unit.Position;
import com.ralderen.zoo.view.BoardLayer;
import com.ralderen.zoo.view.DragSource;
import com.ralderen.zoo.view.DragView;
import com.ralderen.zoo.view.DropTarget;
import com.ralderen.zoo.view.TileLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.SortedSet;
import java.util.TreeSet;

public class DragControl extends Observable implements ITouchHandler, Observer {

    /**
     * Your finger have to move at least that many pixels to move tile
     * instead of simple click. If touch event was a click value is set
     * to ACTION_DROP.
     */
    private static final int CLICK_THRESHOLD = 15;
    private static final int ANIMATION_INCREMENT = 40;
    private static final int ANIMATION_THRESHOLD = ANIMATION_INCREMENT + 5;
    private static final long ANIMATION_DELAY = 4;
    private static final String TAG = DragControl.class.getSimpleName();

    // Displayed coordinates of last touch event.
    static float dragX;
    static float dragY;

    // Current mouse coordinates on ACTION_DOWN.
    private float sMotionDownX;
    private float sMotionDownY;

    private static float sTouchOffsetX;
    private static float sTouchOffsetY;
    private static boolean sTouchEnabled = true;

    // Actions of the current drag operation.
    private final SortedSet<DragAction> mActions;
    private final Context mContext;
    private final Rect mRectTemp;
    private final Handler mHandler;

    // Collection of sources and targets of drag operations.
    private final List<DragSource> mDragSources;
    private final List<TileLayout> mDropTargets;

    private final List<DragView> mDragViews;

    // Last touch drop target.
    private DropTarget mLastDropTarget;

    // Rect of all possible drop targets.
    private final Rect mTargetsRect;

    // Rect of drags sources.
    private final Rect mSourceRect;

    private BoardLayer mBoard;

    /**
     * Returned dragged views to its original position
     */
    Runnable returnRunner = new Runnable() {

        @Override
        public void run() {
            if (mActions.contains(ACTION_DRAG_X)) {
                // Each tick moves the dragged views 40 px back toward the ACTION_DOWN point on the
                // drag axis only; the other coordinate stays pinned to the down point.
                dragX += (dragX - sMotionDownX < 0) ? ANIMATION_INCREMENT
                        : -ANIMATION_INCREMENT;
                moveDragViews((int) dragX, (int) sMotionDownY);
            } else if (mActions.contains(ACTION_DRAG_Y)) {
                dragY += (dragY - sMotionDownY < 0) ? ANIMATION_INCREMENT
                        : -ANIMATION_INCREMENT;
                moveDragViews((int) sMotionDownX, (int) dragY);
            }
            float resultantX = Math.abs(dragX - sMotionDownX);
            float resultantY = Math.abs(dragY - sMotionDownY);
            // The threshold is the increment plus 5, so a step of 40 can never jump past the
            // window and oscillate: once within 45 px of the start the animation stops and the
            // drag ends.
            if (resultantX < ANIMATION_THRESHOLD
                    && resultantY < ANIMATION_THRESHOLD) {
                // Stops the loop here; otherwise the runner reposts itself every 4 ms until it is
                // within range.
                mHandler.removeCallbacks(this);
                endDrag();
            } else {
                mHandler.postDelayed(returnRunner, ANIMATION_DELAY);
            }
        }
    };

    /**
     * Drop dragged views in the target
     */
    Runnable dropRunner = new Runnable() {

        @Override
        public void run() {
            // Only the first drop target is used to steer the animation; every other dragged view
            // moves by the same amount.
            mDropTargets.get(0).getHitRect(mRectTemp);
            if (mActions.contains(ACTION_DRAG_X)) {
                // The drag position minus the touch offset gives the left edge of the dragged
                // tile, which is compared against the target's left edge. For example, with dragX
                // 300, an offset of 20 and a target left of 100, the edge is at 280, so dragX
                // steps down by 40.
                int left = (int) (dragX - sTouchOffsetX);
                dragX += (left - mRectTemp.left < 0) ? ANIMATION_INCREMENT
                        : -ANIMATION_INCREMENT;
                moveDragViews((int) dragX, (int) sMotionDownY);
            } else if (mActions.contains(ACTION_DRAG_Y)) {
                int top = (int) (dragY - sTouchOffsetY);
                dragY += (top - mRectTemp.top < 0) ? ANIMATION_INCREMENT
                        : -ANIMATION_INCREMENT;
                moveDragViews((int) sMotionDownX, (int) dragY);
            }
            // Done once both edges are within 45 px of the target. Only then is drop() called,
            // followed by endDrag(), so the tile model changes before the source views are shown
            // again.
            float resultantX = Math.abs(dragX - sTouchOffsetX - mRectTemp.left);
            float resultantY = Math.abs(dragY - sTouchOffsetY - mRectTemp.top);
            if (resultantX < ANIMATION_THRESHOLD
                    && resultantY < ANIMATION_THRESHOLD) {
                mHandler.removeCallbacks(this);
                drop();
                endDrag();
            } else {
                mHandler.postDelayed(dropRunner, ANIMATION_DELAY);
            }
        }
    };

    public DragControl(Context context) {
        mActions = new TreeSet<DragAction>();
        mDragSources = new ArrayList<DragSource>();
        mDropTargets = new ArrayList<TileLayout>();
        mDragViews = new ArrayList<DragView>();
        mContext = context;
        mRectTemp = new Rect();
        mHandler = new Handler();
        mTargetsRect = new Rect();
        mSourceRect = new Rect();
    }

    /**
     * Start listening touch events from layout.
     * 
     * @param board
     */
    public void bind(BoardLayer board) {
        board.setTouchHandler(this);
        mBoard = board;
    }

    /**
     * Starts a drag.
     * 
     * @param source An object representing the data being dragged.
     */
    public void startDrag(DragSource source) {
        if (source.allowDrag()) {
            // The tile being dragged always moves toward the board's empty cell, so the empty cell
            // seeds the target rect.
            TileLayout empty = mBoard.getEmpty();

            // Initialize Rect of a source
            ((TileLayout) source).getHitRect(mSourceRect);
            empty.getHitRect(mTargetsRect);

            // The offset of the finger inside the source tile; the animations and hover test use
            // it to turn finger coordinates into tile edges.
            sTouchOffsetX = sMotionDownX - mSourceRect.left;
            sTouchOffsetY = sMotionDownY - mSourceRect.top;

            final Position source_position = mBoard
                    .getPostionOf((TileLayout) source);
            final Position target_position = mBoard.getPostionOf(empty);

            // Returns null when source and empty are the same cell. In that case only ACTION_DRAG
            // is constrained, because adding null to the TreeSet would throw.
            DragAction action = checkAction(source_position, target_position);
            final List<TileLayout> src = mBoard.getTiles(source_position,
                    target_position);
            final List<TileLayout> dst = mBoard.getTiles(target_position,
                    source_position);
            // src runs from the source toward the empty cell and dst runs the other way, so dst is
            // read backwards. With three tiles, src[0] pairs with dst[2], which shifts each tile
            // one step toward the empty cell.
            for (int i = 0; i < src.size(); i++) {
                TileLayout cell_src = src.get(i);
                TileLayout cell_dst = dst.get(dst.size() - (i + 1));
                mDragSources.add(cell_src);
                mDropTargets.add(cell_dst);

                // Initialize Rect of all possible drop targets.
                cell_dst.getHitRect(mRectTemp);
                // Grows into the union of every destination cell plus the empty cell;
                // isHoweredDropTarget tests against it.
                mTargetsRect.union(mRectTemp);
                Bitmap dragBitmap = cell_src.getTileBitmap();
                // A null bitmap stops the loop, so earlier tiles stay registered and later ones
                // are skipped.
                if (dragBitmap == null)
                    return;

                Rect srcRect = new Rect();
                Rect dstRect = new Rect();
                cell_src.getHitRect(srcRect);
                cell_dst.getHitRect(dstRect);

                int[] location = new int[2];
                mBoard.getLocationInWindow(location);
                // Hit rects are relative to the board, while DragView works in raw screen
                // coordinates like getRawX/Y, so both rects are shifted by the board's window
                // position.
                srcRect.offset(location[0], location[1]);
                dstRect.offset(location[0], location[1]);

                startDrag(dragBitmap, cell_src, srcRect, dstRect, action);
                // The bitmap is recycled right after the DragView is built, so DragView must not
                // keep drawing from this instance.
                dragBitmap.recycle();
            }
        }
    }

    /**
     * Determines correct action that will be taken on drag events.
     */
    private DragAction checkAction(Position source_position,
            Position target_position) {
        DragAction result = null;

        int row_diff = source_position.getRow() - target_position.getRow();
        int col_diff = source_position.getColumn() - target_position.getColumn();

        // A row difference takes precedence; a tile in the same row and column yields null.
        if (row_diff != 0)
            result = DragAction.ACTION_DRAG_Y;
        else if (col_diff != 0)
            result = DragAction.ACTION_DRAG_X;

        return result;
    }

    /**
     * Sets up state for a drag, and initiates the process.
     * 
     * @param dragBitmap The bitmap that represents the data being dragged.
     * @param source An object representing the data being dragged.
     */
    public void startDrag(Bitmap dragBitmap, DragSource source,
            Rect source_rect, Rect target_rect, DragAction action) {
        // Get current view offsets.
        int treshold_x = (int) sMotionDownX - source_rect.left;
        int treshold_y = (int) sMotionDownY - source_rect.top;

        // Hold both drag and x,y actions
        mActions.add(ACTION_DRAG);
        mActions.add(action);

        // Create the dragged view and show it.
        final DragView dragView = new DragView(mContext, dragBitmap,
                source_rect, target_rect, treshold_x, treshold_y);
        mDragViews.add(dragView);
        // As an observer, the view receives every PointF from moveDragViews and the final
        // ACTION_DRAG_COMPLETED.
        addObserver(dragView);
        dragView.show((int) sMotionDownX, (int) sMotionDownY);

        // Poll for real dragged view height. After getting desired height
        // hide source drag view
        final Runnable hideSourceRunner = new Runnable() {
            @Override
            public void run() {
                // The drag may have ended, been cancelled or given way to another before the view
                // was measured; in that case the source must not be hidden, or it would stay
                // invisible.
                if (mActions.isEmpty() || mActions.contains(ACTION_CANCEL)
                        || !mDragSources.contains(source)) {
                    return;
                }
                // Hiding the source before the drag view has a size would make the tile vanish for
                // a frame, so this polls every 20 ms until it is measured.
                if (dragView.getMeasuredHeight() <= 0
                        || dragView.getMeasuredWidth() <= 0) {
                    mHandler.postDelayed(this, 20);
                } else {
                    ((View) source).setVisibility(View.INVISIBLE);
                }
            }
        };
        mHandler.postDelayed(hideSourceRunner, 50);
    }

    @Override
    public boolean dispatchUnhandledMove(View focused, int direction) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = true;
        // Disabled while a return or drop animation runs; endDrag re-enables it.
        if (!sTouchEnabled)
            return false;

        final int action = ev.getAction();
        final int screenX = (int) ev.getRawX();
        final int screenY = (int) ev.getRawY();
        int currentX = screenX;
        int currentY = screenY;
        // Locks motion to the drag axis by pinning the other coordinate to the ACTION_DOWN point.
        if (mActions.contains(DragAction.ACTION_DRAG_X))
            currentY = (int) sMotionDownY;
        if (mActions.contains(DragAction.ACTION_DRAG_Y))
            currentX = (int) sMotionDownX;

        switch (action) {
        case MotionEvent.ACTION_MOVE:
            if (mActions.contains(ACTION_DRAG)) {
                // Move drag view
                moveDragViews(currentX, currentY);

                // ACTION_DROP is added on hover and removed on exit, so at ACTION_UP it records
                // whether the finger was last over the target side.
                if (isHoweredDropTarget(currentX, currentY)) {
                    mLastDropTarget = mDropTargets.get(0);
                    for (DropTarget dropTarget : mDropTargets) {
                        dropTarget.onDragOver();
                    }
                    mActions.add(DragAction.ACTION_DROP);
                } else if (mLastDropTarget != null) {
                    mLastDropTarget = null;
                    for (DropTarget dropTarget : mDropTargets) {
                        dropTarget.onDragExit();
                    }
                    mActions.remove(DragAction.ACTION_DROP);
                }
            }
            break;

        case MotionEvent.ACTION_UP:
            // If we have active drag action, try to perform the drop instead
            // of performing cancellation.
            dragX = currentX;
            dragY = currentY;
            if (mActions.contains(ACTION_DRAG)) {
                // Poll for a user interaction type
                if (Math.abs(currentX - sMotionDownX) < CLICK_THRESHOLD
                        && Math.abs(currentY - sMotionDownY) < CLICK_THRESHOLD) {
                    mActions.add(DragAction.ACTION_DROP);
                }

                if (mActions.contains(DragAction.ACTION_DROP)) {
                    SoundEffects.playTic();
                    mHandler.post(dropRunner);
                    // Touch stays disabled until the animation calls endDrag.
                    sTouchEnabled = false;
                } else {
                    mHandler.post(returnRunner);
                    sTouchEnabled = false;
                }
            }
            break;

        case MotionEvent.ACTION_CANCEL:
            // Just cancel drag operation.
            cancelDrag();
            break;

        default:
            break;
        }
        return handled;
    }

    /**
     * Notifies the drag views of the new drag position.
     */
    private void moveDragViews(float x, float y) {
        PointF point = new PointF(x, y);
        setChanged();
        notifyObservers(point);
    }

    /**
     * Cancels current drag operation.
     */
    public void cancelDrag() {
        endDrag();
    }

    /**
     * Ends current drag operation.
     */
    private void endDrag() {
        // Without an active drag only the lists and the touch flag are reset, so extra calls are
        // harmless.
        if (mActions.contains(DragAction.ACTION_DRAG)) {
            // Clear up observers and views
            mActions.clear();

            for (DragSource dragSource : mDragSources) {
                // Show original view
                ((TileLayout) dragSource).setVisibility(View.VISIBLE);
            }

            setChanged();
            // Notified before the observers are removed, so every DragView still receives the
            // completion.
            notifyObservers(DragAction.ACTION_DRAG_COMPLETED);

            for (DragView aDragViews : mDragViews) {
                deleteObserver(aDragViews);
            }

            mDragViews.clear();
        }
        mDragSources.clear();
        mDropTargets.clear();
        sTouchEnabled = true;
    }

    /**
     * Performs the drop action. Generally a move, but could be custom move.
     * 
     * @return True if the data was dropped to a DropTarget.
     */
    private boolean drop() {
        final int numOfDragSources = mDragSources.size();
        // Runs in reverse so the tile next to the empty cell moves first and each target is free
        // when its source lands. If a target refuses, the loop stops and the tiles already dropped
        // stay moved.
        for (int i = numOfDragSources - 1; i >= 0; i--) {
            DropTarget dropTarget = mDropTargets.get(i);
            DragSource dragSource = mDragSources.get(i);

            if (dropTarget != null) {
                dropTarget.onDragExit();
                if (!dropTarget.acceptDrop()) {
                    Log.e(TAG, "Couldn't drop tile here");
                    return false;
                }
                dropTarget.onDrop(dragSource);
                dragSource.onDropCompleted();
            }
        }
        return true;
    }

    /**
     * Check if the point represented by the coordinates X and Y is within the
     * bounds of a set of possible drop targets.
     * 
     * @param touchX The X coordinate of the point being tested for a drop
     *            target.
     * @param touchY The Y coordinate of the point being tested for a drop
     *            target.
     */
    private boolean isHoweredDropTarget(int touchX, int touchY) {
        // Converts the finger position into the center of the dragged tile, so hovering depends on
        // the tile center rather than where it was grabbed.
        touchX = (int) (touchX - sTouchOffsetX) + mSourceRect.width() / 2;
        touchY = (int) (touchY - sTouchOffsetY) + mSourceRect.height() / 2;
        boolean result = mTargetsRect.contains(touchX, touchY);
        if (!result) {
            // Outside both rects, for example past the board edge, the nearer leading edge
            // decides: the tile counts as over the target once it is closer to the targets' edge
            // than to the source's.
            if (!mSourceRect.contains(touchX, touchY)) {
                if (mActions.contains(ACTION_DRAG_X)) {
                    int target_left = Math.abs(mTargetsRect.left - touchX);
                    int source_left = Math.abs(mSourceRect.left - touchX);
                    if (target_left < source_left)
                        result = true;
                } else if (mActions.contains(ACTION_DRAG_Y)) {
                    int target_top = Math.abs(mTargetsRect.top - touchY);
                    int sourcetop = Math.abs(mSourceRect.top - touchY);
                    if (target_top < sourcetop)
                        result = true;
                }
            }
        }
        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (sTouchEnabled) {
            final int x = (int) ev.getRawX();
            final int y = (int) ev.getRawY();
            switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The down point is stored here because onTouchEvent may not see ACTION_DOWN;
                // startDrag relies on it for offsets.
                sMotionDownX = x;
                sMotionDownY = y;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                endDrag();
                break;
            }
        }
        // Always false, so it only observes events and never steals them from children.
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }

    @Override
    public void update(Observable observable, Object data) {
        if (observable instanceof TileTouchListener) {
            // Cancel any return/drop animation that is currently running and
            // cancel drag operation.
            TileLayout dragSource = (TileLayout) data;
            // A new tile touch interrupts any pending animation so its runner cannot act on the
            // new drag's lists.
            mHandler.removeCallbacks(returnRunner);
            mHandler.removeCallbacks(dropRunner);
            cancelDrag();
            startDrag(dragSource);
        }
    }
}
