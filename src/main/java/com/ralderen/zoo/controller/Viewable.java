/*
 * Exposes the view a component shows, fades or hides.
 */
package com.ralderen.zoo.controller;

import android.view.View;

public interface Viewable {
    View getView();
}
