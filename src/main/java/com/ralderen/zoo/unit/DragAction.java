package com.ralderen.zoo.unit;

/**
 * Steps of a tile drag, shared between the drag controller and its observers.
 */
public enum DragAction {
    /**
     * DragView treats ACTION_DRAG_COMPLETED as the signal to remove itself.
     */
    ACTION_DRAG, ACTION_DRAG_X, ACTION_DRAG_Y, ACTION_DROP, ACTION_CANCEL, ACTION_DRAG_COMPLETED
}
