package com.ralderen.zoo.view;

/**
 * A view that can receive the content of a {@link DragSource}.
 */
public interface DropTarget {
    void onDragOver();

    void onDragExit();

    /**
     * Asked before onDrop; TileLayout accepts only on the empty piece.
     */
    boolean acceptDrop();

    void onDrop(DragSource source);
}
