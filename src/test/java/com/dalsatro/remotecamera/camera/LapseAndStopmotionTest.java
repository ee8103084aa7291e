/*
 * Drives the time-lapse and stop-motion modes through the full camera screen. Settings must be
 * stored in the default preferences, and the shutter must record. Time lapse must stop by itself
 * once its time is used, and stop motion keeps one clip per press. Deleting the last clip and
 * committing passes the stored values to the video preview.
 */
package com.dalsatro.remotecamera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import com.dalsatro.remotecamera.CameraApp;
import com.dalsatro.remotecamera.R;
import com.dalsatro.remotecamera.camera.ui.SmallNumberPicker;
import com.dalsatro.remotecamera.device.ShadowDeviceMediaRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LapseAndStopmotionTest {

	@Test
	public void timeLapseStoresItsSettingsCapturesAtTheIntervalAndStopsWhenTheTimeIsUsed() {
		CameraScreen screen = new CameraScreen().pastTutorial().start(CameraScreen.mode("3"));
		CameraModeThree mode = screen.mode();
		// A 500 ms interval and 2 s of capture: 4 frames, which at 30 fps is video of 133 ms.
		mode.onSettingChanged(500, 133, 1);
		// The interval is stored as a string, while the video duration is stored as an int.
		assertEquals("500", PreferenceManager.getDefaultSharedPreferences(screen.activity)
				.getString("pref_video_time_lapse_frame_interval_key", null));
		assertEquals(133, PreferenceManager.getDefaultSharedPreferences(screen.activity).getInt("pref_lapse_video_duration", 0));

		screen.activity.findViewById(R.id.shutter_button).performClick();
		// Gives the recorder thread time to start before the recording state is checked.
		screen.run(300);
		assertTrue(mode.isRecording());
		ShadowDeviceMediaRecorder recorder = Shadow.extract(mode.recorder.mediaRecorder);
		// A 500 ms interval is a capture rate of 1000 / 500 = 2 frames per second.
		assertEquals(2.0, recorder.getCaptureRate(), 1e-9);
		// By now more than the 2 s capture has passed, so the mode must have stopped on its own.
		screen.run(2500);
		assertFalse(mode.isRecording());
	}

	@Test
	public void stopMotionRecordsAFramePerPressStoresTheStretchAndDeletesTheLastFrame() {
		CameraScreen screen = new CameraScreen().pastTutorial().start(CameraScreen.mode("4"));
		StopmotionCameraMode mode = screen.mode();
		// Each press records one short clip, and 1800 ms is given for it to finish before the next
		// press.
		for (int i = 0; i < 2; i++) {
			screen.activity.findViewById(R.id.shutter_button).performClick();
			screen.run(1800);
			assertFalse(mode.isRecording());
		}
		assertEquals(2, CameraApp.getVideoClipList().getClipCount());

		// The setting button reacts to a finger going down, not to a click.
		CameraScreen.tap(screen.activity.findViewById(R.id.stopmotion_setting_button));
		((SmallNumberPicker) screen.activity.findViewById(R.id.framePicker)).setValue(3);
		// Confirming stores the picked value 3 as the stop-motion frame setting.
		screen.activity.findViewById(R.id.okButton).performClick();
		assertEquals(3, PreferenceManager.getDefaultSharedPreferences(screen.activity).getInt("pref_stopmotion_frame", 0));

		// Cancel asks for confirmation, and the first dialog button deletes the last clip, leaving
		// one.
		screen.activity.findViewById(R.id.video_cancel_button).performClick();
		screen.activity.findViewById(R.id.dialog_button1).performClick();
		assertEquals(1, CameraApp.getVideoClipList().getClipCount());

		// Committing starts the video preview, which is read from the application's started
		// intents.
		screen.activity.findViewById(R.id.video_commit_button).performClick();
		Intent preview = screen.nextStarted();
		assertEquals(VideoPreviewActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals(2, preview.getIntExtra("video_type", 0));
		assertEquals(3, preview.getIntExtra("stopmotion_stretch", 0));
		assertEquals(30, preview.getIntExtra("stopmotion_fps", 0));
	}
}
