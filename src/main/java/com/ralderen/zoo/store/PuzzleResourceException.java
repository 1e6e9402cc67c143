/*
 * Checked exception for puzzle resource errors. The no-argument form supplies a generic message.
 */
package com.ralderen.zoo.store;

public class PuzzleResourceException extends Exception {

    public PuzzleResourceException(String msg) {
        super(msg);
    }

    public PuzzleResourceException() {
        super("Unexpected error with puzzle resource");
    }
}
