/*
 * Checked exception for database failures, with a default read-failure message.
 */
package com.ralderen.zoo.store.database;

public class DatabaseException extends Exception {
    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException() {
        super("Couldn't read database");
    }
}
