// Stand-in for Couchbase Lite 1.x: a small working replacement written from this project's callers.
package com.couchbase.lite.auth;

public class Authenticator {
    /** Value of the HTTP Authorization header. */
    public final String header;

    Authenticator(String header) {
        this.header = header;
    }
}
