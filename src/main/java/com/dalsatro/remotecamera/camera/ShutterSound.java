package com.dalsatro.remotecamera.camera;

import android.hardware.Camera;

/** A shutter callback: given to takePicture, it lets the camera play the system shutter sound. */
public class ShutterSound implements Camera.ShutterCallback {
	/**
	 * Nothing to do; only passing the callback matters.
	 */
	@Override
	public void onShutter() {
	}
}
