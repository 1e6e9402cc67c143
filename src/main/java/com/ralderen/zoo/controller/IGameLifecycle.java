/*
 * Lifecycle calls a game component exposes: start, pause, resume, stop, finish.
 */
package com.ralderen.zoo.controller;

public interface IGameLifecycle {
    void start();

    void pause();

    void resume();

    void stop();

    void finish();
}
