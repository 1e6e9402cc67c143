// Stand-in for Couchbase Lite 1.x: a small working replacement written from this project's callers.
package com.couchbase.lite;

public class CouchbaseLiteException extends Exception {
    public CouchbaseLiteException(Throwable cause) {
        super(cause);
    }
}
