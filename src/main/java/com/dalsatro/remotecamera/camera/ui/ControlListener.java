package com.dalsatro.remotecamera.camera.ui;

/**
 * Focus indicator states: shown is focusing, hidden is focused, drag start is failed and drag end
 * clears it.
 */
public interface ControlListener {
    void onDragStart();

    void onDragEnd();

    void onShown();

    void onHidden();
}
