package com.ralderen.zoo.store;

import android.util.Log;

/**
 * Callback that can be asynchronically delivered when the receiving Callback object still
 * exists(e.g. is registered). This assumption also means that inner classes passed as
 * RegisteredCallback instances will cause a leak by referencing the outer class.
 */
public abstract class RegisteredCallback<T> {

    private static String TAG = RegisteredCallback.class.getSimpleName();
    private volatile boolean isRegistered = true;

    /**
     * Delivery is skipped once unregistered, so asynchronous results reaching a closed screen are
     * dropped.
     */
    synchronized void deliver(T argument) {
        if (isRegistered) {
            onSuccess(argument);
        } else {
            Log.v(TAG, "Callback is unregistered, skipping.");
        }
    }

    public void register() {
        isRegistered = true;
    }

    public void unregister() {
        isRegistered = false;
    }

    public abstract void onSuccess(T results);
}
