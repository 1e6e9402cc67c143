/*
 * Reports each touch-down to observers, passing the touched view.
 */
package com.ralderen.zoo.controller;

import android.view.MotionEvent;
import android.view.View;

import java.util.Observable;

public class TileTouchListener extends Observable implements View.OnTouchListener {

    private static final String TAG = TileTouchListener.class.getSimpleName();



    @Override
    public boolean onTouch(View view, MotionEvent event) {

         boolean result = false;
         final int action = event.getAction();
         handleMotionEvent(event);
         // Returning false for ACTION_DOWN leaves the gesture unclaimed, so Android sends this
         // listener no later events of it; only ACTION_CANCEL is reported as handled.
         switch (action) {
                  case MotionEvent.ACTION_DOWN:
                           setChanged();
                           notifyObservers(view);
                           break;
                  case MotionEvent.ACTION_CANCEL:
                           result = true;
                           break;
         }
         return result;
    }

    void handleMotionEvent(MotionEvent event) {

    }

}
