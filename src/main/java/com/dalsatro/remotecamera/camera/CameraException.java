/*
 * Checked wrapper that CameraManager throws around a failed camera open or reconnect.
 */
package com.dalsatro.remotecamera.camera;

public class CameraException extends Exception {

	private static final long serialVersionUID = 1L;

	public CameraException(Throwable th) {
		super(th);
	}

}
