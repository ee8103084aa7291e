package com.dalsatro.remotecamera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.media.MediaRecorder;
import android.provider.MediaStore;
import android.widget.TextView;

import com.dalsatro.remotecamera.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoCameraTest {

	private static void shutter(CameraScreen screen) {
		screen.activity.findViewById(R.id.shutter_button).performClick();
		screen.run(600);
	}

	@Test
	public void theShutterRecordsAClipIntoTheSaveFolderAndTheMediaStore() {
		CameraScreen screen = new CameraScreen().pastTutorial().start(CameraScreen.mode("2"));
		VideoCamera mode = screen.mode();
		shutter(screen);
		assertTrue(mode.isRecording());
		MediaRecorder recorder = mode.recorder.mediaRecorder;
		ShadowMediaRecorder shadow = Shadow.extract(recorder);
		assertEquals(1280, shadow.getVideoWidth());
		assertEquals(720, shadow.getVideoHeight());
		assertTrue(shadow.getOutputPath().startsWith(MediaSaver.baseDirectory + "/Camera/"));

		// A second press within the first second is refused.
		shutter(screen);
		assertTrue(mode.isRecording());
		screen.run(600);
		shutter(screen);
		assertFalse(mode.isRecording());
		List<ContentValues> videos = screen.mediaStore.tables.get(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.getPath());
		assertEquals(1, videos.size());
	}
}
