package com.dalsatro.remotecamera.device;

import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Stand-in for the device's video encoder, which Robolectric's recorder lacks: a stopped recording
 * leaves a real one-second mp4 clip (video and sound) at the output path.
 */
@Implements(MediaRecorder.class)
public class ShadowDeviceMediaRecorder extends ShadowMediaRecorder {

	@Override
	@Implementation
	protected void stop() {
		super.stop();
		if (getOutputPath() != null) {
			try (InputStream clip = ShadowDeviceMediaRecorder.class.getResourceAsStream("/clips/clip1.mp4")) {
				Files.copy(clip, Paths.get(getOutputPath()), StandardCopyOption.REPLACE_EXISTING);
				ShadowMediaMetadataRetriever.addMetadata(getOutputPath(),
						MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
