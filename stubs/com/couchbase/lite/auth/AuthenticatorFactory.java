// Stand-in for Couchbase Lite 1.x: a small working replacement written from this project's callers.
package com.couchbase.lite.auth;

import android.util.Base64;

public class AuthenticatorFactory {
    public static Authenticator createBasicAuthenticator(String username, String password) {
        byte[] credentials = (username + ":" + password).getBytes();
        return new Authenticator("Basic " + Base64.encodeToString(credentials, Base64.NO_WRAP));
    }
}
