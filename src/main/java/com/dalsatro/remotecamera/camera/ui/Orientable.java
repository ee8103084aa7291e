/*
 * Single-method contract for components that are handed an orientation value as an int.
 */
package com.dalsatro.remotecamera.camera.ui;

public interface Orientable {
    public void setOrientation(int orientation);
}
