/*
 * Starts CameraActivityBase for a camera mode string and passes the mode on in the ":camera_mode"
 * extra. Modes "0" and "1" use the still-image camera action, and "2" to "4" use the video camera
 * action. Any other string starts nothing.
 */
package com.dalsatro.remotecamera.camera;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.MediaStore;

import junit.framework.Assert;

public class CameraLauncher {
	private static void startCameraActivity(Activity activity, Intent intent) {
		// CLEAR_TOP reuses an instance already in the task by closing the activities above it.
		// FORWARD_RESULT hands the caller's result target to the new activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		try {
			activity.startActivity(intent);
			// The fade transition is applied only when startActivity did not throw.
			activity.overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
		} catch (ActivityNotFoundException e) {

		}
	}

	public static void launchCameraMode(String cameraMode, Activity activity) {
		if ((cameraMode.equals("0")) || (cameraMode.equals("1"))) {
			Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
			intent.setClass(activity.getApplicationContext(),
					CameraActivityBase.class);
			intent.putExtra(":camera_mode", cameraMode);
			startCameraActivity(activity, intent);
		} else if ((cameraMode.equals("2")) || (cameraMode.equals("3"))
				|| (cameraMode.equals("4"))) {
			Intent intent = new Intent(MediaStore.INTENT_ACTION_VIDEO_CAMERA);
			intent.setClass(activity.getApplicationContext(),
					CameraActivityBase.class);
			intent.putExtra(":camera_mode", cameraMode);
			startCameraActivity(activity, intent);
		} else {
			Assert.assertTrue(true);
		}
	}
}
