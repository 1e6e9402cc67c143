package com.ralderen.zoo.view;

/**
 * A view whose content can be dragged to a {@link DropTarget}.
 */
public interface DragSource {
    /**
     * TileLayout allows a drag only for cells that do not show the empty piece.
     */
    boolean allowDrag();

    /** Called after the dragged content was dropped on its target. */
    void onDropCompleted();
}
