/*
 * Saves or restores a component's state in a Bundle, each returning a boolean.
 */
package com.ralderen.zoo.controller;

import android.os.Bundle;

public interface IGameState {
    boolean restoreState(Bundle state);

    boolean saveState(Bundle state);
}
