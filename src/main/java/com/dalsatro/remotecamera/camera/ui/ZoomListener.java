/*
 * Single-method callback that is handed a zoom index as an int.
 */
package com.dalsatro.remotecamera.camera.ui;

public interface ZoomListener {
    void onZoomChanged(int index);
}
