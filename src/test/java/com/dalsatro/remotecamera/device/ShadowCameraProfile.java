package com.dalsatro.remotecamera.device;

import android.media.CameraProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's camera JPEG quality table, which Robolectric's camera does not have:
 * each camera offers the three levels low, medium and high.
 */
@Implements(CameraProfile.class)
public class ShadowCameraProfile {
	/**
	 * cameraId is ignored, so every camera reports the same three levels.
	 */
	private static final int[] LEVELS = {70, 85, 95};

	@Implementation
	protected static int native_get_num_image_encoding_quality_levels(int cameraId) {
		return LEVELS.length;
	}

	@Implementation
	protected static int native_get_image_encoding_quality_level(int cameraId, int index) {
		// An index outside 0 to 2 throws ArrayIndexOutOfBoundsException.
		return LEVELS[index];
	}
}
