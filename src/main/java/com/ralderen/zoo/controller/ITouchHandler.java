/*
 * Key, move and touch dispatch methods with Android View and ViewGroup names, each returning a
 * boolean as those methods do.
 */
package com.ralderen.zoo.controller;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

public interface ITouchHandler {
    boolean dispatchKeyEvent(KeyEvent event);

    boolean dispatchUnhandledMove(View focused, int direction);

    boolean onTouchEvent(MotionEvent ev);

    boolean onInterceptTouchEvent(MotionEvent ev);
}
