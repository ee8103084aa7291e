package com.dalsatro.remotecamera.camera.ui;

/**
 * Callbacks for a control starting, stopping, being shown and being hidden.
 */
public interface ControlListener {
    void onStart();

    void onStop();

    void onShow();

    void onHide();
}
