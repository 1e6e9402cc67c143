// Stand-in for Crashlytics: a small working replacement written from this project's callers.
// Reported exceptions go to the log.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logException", throwable);
    }

    @Override
    public String toString() {
        return "Crashlytics";
    }
}
