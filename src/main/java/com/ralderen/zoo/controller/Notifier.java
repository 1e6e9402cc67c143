/*
 * Pairs setChanged with notifyObservers, since Observable notifies nobody until marked changed.
 */
package com.ralderen.zoo.controller;

import java.util.Observable;

public abstract class Notifier extends Observable {

    protected Notifier() {
    }

    protected void publishChange(Object data){
        this.setChanged();
        this.notifyObservers(data);
    }

}
