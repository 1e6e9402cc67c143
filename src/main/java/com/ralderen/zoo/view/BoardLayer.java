package com.ralderen.zoo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridLayout;

import com.ralderen.zoo.controller.ITouchHandler;
import com.ralderen.zoo.unit.Position;

import java.util.ArrayList;
import java.util.List;

/**
 * The puzzle board: a grid of {@link TileLayout} cells added in row-major order. Touch events go
 * to the touch handler when one is set.
 */
public class BoardLayer extends GridLayout {

    private ITouchHandler mTouchHandler;

    public BoardLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTouchHandler(ITouchHandler touchHandler) {
        mTouchHandler = touchHandler;
    }

    /**
     * @return the cell position of the tile, from its child index
     */
    public Position getPostionOf(TileLayout tile) {
        int index = indexOfChild(tile);
        // Row-major: child 7 on a 3-column board is row 2, column 1. A tile that is not a child
        // has index -1, which gives (0, -1).
        return new Position(index / getColumnCount(), index % getColumnCount());
    }

    public TileLayout getTileAt(Position position) {
        // The inverse of getPostionOf: (2, 1) with 3 columns is child 7. An out-of-range position
        // yields null.
        return (TileLayout) getChildAt(position.getRow() * getColumnCount() + position.getColumn());
    }

    /**
     * Null when no cell holds the empty piece.
     */
    public TileLayout getEmpty() {
        for (int i = 0; i < getChildCount(); i++) {
            TileLayout tile = (TileLayout) getChildAt(i);
            if (tile.mEmpty) {
                return tile;
            }
        }
        return null;
    }

    /**
     * Cells on the straight line from {@code from} (inclusive) towards {@code to} (exclusive);
     * empty when they are equal or share neither row nor column.
     */
    public List<TileLayout> getTiles(Position from, Position to) {
        List<TileLayout> tiles = new ArrayList<>();
        // signum reduces the step to -1, 0 or 1: from (0, 3) to (0, 0) gives cells (0, 3), (0, 2),
        // (0, 1).
        int dRow = Integer.signum(to.getRow() - from.getRow());
        int dColumn = Integer.signum(to.getColumn() - from.getColumn());
        // A diagonal pair would never reach to, so the method returns before the loop.
        if (dRow != 0 && dColumn != 0) {
            return tiles;
        }
        for (int r = from.getRow(), c = from.getColumn(); r != to.getRow() || c != to.getColumn();
                r += dRow, c += dColumn) {
            tiles.add(getTileAt(new Position(r, c)));
        }
        return tiles;
    }

    /**
     * @return true when every cell shows the piece whose home it is
     */
    public boolean isChildsOrdered() {
        for (int i = 0; i < getChildCount(); i++) {
            TileLayout tile = (TileLayout) getChildAt(i);
            // A cell is in order when its piece's home equals the slot it sits in.
            if (!tile.getPosition().equals(getPostionOf(tile))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A set handler takes over completely; the default handling only runs without one.
        return mTouchHandler != null ? mTouchHandler.onInterceptTouchEvent(ev)
                : super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mTouchHandler != null ? mTouchHandler.onTouchEvent(ev) : super.onTouchEvent(ev);
    }
}
