/*
 * Camera error callback that logs every error code and reacts only to a dead media server, by
 * stopping the shared CameraManager camera and showing an error message through TimeFormatter.
 */
package com.dalsatro.remotecamera.camera;

import android.app.Activity;
import android.hardware.Camera;

import com.dalsatro.remotecamera.R;
import com.dalsatro.remotecamera.b.AppLog;

public class CameraErrorCallback implements Camera.ErrorCallback {
	private Activity activity;

	public CameraErrorCallback(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onError(int error, Camera camera) {
		AppLog.info("RemoteShutter", "Got camera error callback. error=" + error);
		if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
			// The stop is guarded so that a failure while releasing still lets the message reach
			// the user.
			try {
				CameraManager.getInstance().stopCamera();
			} catch (Exception e) {
				e.printStackTrace();
			}
			TimeFormatter.showError(activity,R.string.msg_camera_error_server_died);
		}
	}
}
