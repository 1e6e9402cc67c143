package com.ralderen.zoo.callbacks;

/**
 * This should be called when the action is completed.
 */
public interface OnCompletedListener {
    /**
     * Takes no arguments and returns nothing, so completion carries no result.
     */
    void onCompleted();
}
