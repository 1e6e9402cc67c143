/*
 * Checked exception for failures while reading assets, with a default message when no message is
 * given.
 */
package com.ralderen.zoo.store;

public class AssetException extends Exception {

    public AssetException(String msg) {
        super(msg);
    }

    public AssetException() {
        super("Couldn't handle asset exception");
    }
}
