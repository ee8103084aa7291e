package com.dalsatro.remotecamera.camera.ui;

/**
 * Focus indicator states: focusing, focused, failed, and cleared.
 */
public interface ControlListener {
    void showFail();

    void clear();

    void showStart();

    void showSuccess();
}
