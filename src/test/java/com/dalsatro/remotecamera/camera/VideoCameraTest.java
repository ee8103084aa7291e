/*
 * Exercises the video mode through the screen helper. Tests cover recording with the shutter, the
 * pause mode that keeps clips in an app-wide list and hands them to the merge service, the
 * duration limit and clip persistence in preferences. They also cover cleanup of old temporary
 * files, volume keys, camera switching, snapshots, remote triggers and the quality picker. Each
 * shutter press is followed by 600 ms of run time. Pause mode is switched on through a default
 * preference before the screen starts.
 */
package com.dalsatro.remotecamera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.hardware.Camera;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.media.MediaRecorder;
import android.provider.MediaStore;
import android.widget.TextView;

import com.dalsatro.remotecamera.CameraApp;
import com.dalsatro.remotecamera.R;
import com.dalsatro.remotecamera.VideoMergeService;

import java.io.File;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoCameraTest {

	private static void shutter(CameraScreen screen) {
		screen.activity.findViewById(R.id.shutter_button).performClick();
		// 600 ms after each press lets the start or stop settle before asserts.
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
		// The recorder gets 1280x720, the first entry of the size list.
		assertEquals(1280, shadow.getVideoWidth());
		assertEquals(720, shadow.getVideoHeight());
		assertTrue(shadow.getOutputPath().startsWith(MediaSaver.baseDirectory + "/Camera/"));

		// A second press within the first second is refused.
		shutter(screen);
		// Still recording: the second press came only 600 ms after the first.
		assertTrue(mode.isRecording());
		// Another 600 ms passes the one-second mark, so the third press stops.
		screen.run(600);
		shutter(screen);
		assertFalse(mode.isRecording());
		List<ContentValues> videos = screen.mediaStore.tables.get(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.getPath());
		assertEquals(1, videos.size());
	}

	/** Records one clip of a little over a second. */
	private static void record(CameraScreen screen) {
		shutter(screen);
		// The clip runs from one press to the next, 600 + 700 = 1300 ms, which is over the 1000
		// asserted later.
		screen.run(700);
		shutter(screen);
	}

	private static CameraScreen pauseMode(String mode) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("video_pause_enabled", true).commit();
		return new CameraScreen().pastTutorial().start(CameraScreen.mode(mode));
	}

	@Test
	public void theTimerLimitStopsTheRecordingAndTheResetRestoresIt() {
		CameraScreen screen = pauseMode("2");
		VideoCamera mode = screen.mode();
		// A 10000 ms limit: after one clip of about 1.3 s, maxDuration drops below it.
		mode.onTimeSet(10000);
		record(screen);
		assertEquals(1, mode.recorder.getClipCount());
		assertTrue(mode.maxDuration < 10000);
		TextView time = screen.activity.findViewById(R.id.recording_time);
		// Both times show as m:ss under ten seconds, e.g. 0:01 | 0:08.
		assertTrue(time.getText().toString(), time.getText().toString().matches("0:0\\d \\| 0:0\\d"));
		// Deleting the clip gives its time back to the limit.
		screen.activity.findViewById(R.id.video_cancel_button).performClick();
		// dialog_button1 confirms the delete.
		screen.activity.findViewById(R.id.dialog_button1).performClick();
		assertEquals(10000, mode.maxDuration);
		record(screen);
		// Reset after another clip restores the full 10000.
		screen.activity.findViewById(R.id.video_timer_reset_button).performClick();
		assertEquals(10000, mode.maxDuration);

		mode.onTimeSet(2000);
		shutter(screen);
		// With a 2000 ms limit, 600 + 2200 ms is past it, so recording stops by itself and the
		// limit is stored as pref_video_duration.
		screen.run(2200);
		assertFalse(mode.isRecording());
		assertEquals(2000, PreferenceManager.getDefaultSharedPreferences(screen.activity).getInt("pref_video_duration", 0));
	}

	@Test
	public void pausedClipsAreListedDeletedAfterAskingAndSavedThroughTheMergeService() {
		CameraScreen screen = pauseMode("2");
		VideoCamera mode = screen.mode();
		record(screen);
		record(screen);
		assertEquals(2, CameraApp.getVideoClipList().getClipCount());
		// Index 1 holds a clip from record(), so it lasts at least 1000 ms.
		assertTrue(CameraApp.getVideoClipList().getClipAt(1).duration >= 1000);

		screen.activity.findViewById(R.id.video_cancel_button).performClick();
		screen.activity.findViewById(R.id.dialog_button1).performClick();
		assertEquals(1, CameraApp.getVideoClipList().getClipCount());

		// Back with a pending clip shows a dialog; confirming starts the merge service with an
		// output under Camera, sets merge state 1 and finishes the activity.
		screen.activity.onBackPressed();
		screen.activity.findViewById(R.id.dialog_button1).performClick();
		Intent service = shadowOf(screen.activity.getApplication()).getNextStartedService();
		assertEquals(VideoMergeService.class.getName(), service.getComponent().getClassName());
		assertEquals("com.dalsatro.remotecamera.intent.ACTION_MERGE_PAUSED_VIDEO", service.getAction());
		assertTrue(service.getStringExtra("out_file_path").startsWith(MediaSaver.baseDirectory + "/Camera/"));
		assertEquals(1, CameraApp.getMergeState());
		assertTrue(screen.activity.isFinishing());
	}

	@Test
	public void clipsSurviveLeavingAndTooLongClipsRefuseRecording() {
		CameraScreen screen = pauseMode("2");
		record(screen);
		// Pausing and stopping writes the clip list into temp_video_pref.
		screen.controller.pause().stop();
		String saved = screen.activity.getSharedPreferences("temp_video_pref", 0).getString("video_list", "");
		// Each clip is stored as a path under video_temp with a numeric name, a tab, a duration of
		// 1000–1999 ms and a comma.
		assertTrue(saved, saved.matches(".*/video_temp/\\d+\t1\\d\\d\\d,"));

		// The next start restores the saved list when the app-wide one is gone.
		CameraScreen later = pauseMode("2");
		VideoCamera mode = later.mode();
		assertEquals(1, mode.recorder.getClipCount());

		screen.activity.getSharedPreferences("temp_video_pref", 0).edit()
				.putString("video_list", saved.replaceAll("\t\\d+,", "\t300500,")).commit();
		CameraScreen full = pauseMode("2");
		VideoCamera fullMode = full.mode();
		shutter(full);
		assertFalse(fullMode.isRecording());
		assertEquals(full.activity.getString(R.string.msg_to_long_paused_video), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void oldTemporaryClipsAreRemovedAfterSevenDays() throws Exception {
		CameraScreen screen = new CameraScreen().pastTutorial().start(CameraScreen.mode("2"));
		File temp = new File(screen.activity.getFilesDir(), "video_temp");
		temp.mkdirs();
		File old = new File(temp, "1");
		File recent = new File(temp, "2");
		old.createNewFile();
		recent.createNewFile();
		// 8 × 24 × 3600 × 1000 ms puts the old file eight days back; destroy must delete only that
		// one.
		old.setLastModified(System.currentTimeMillis() - 8L * 24 * 3600 * 1000);
		screen.controller.pause().stop().destroy();
		assertFalse(old.exists());
		assertTrue(recent.exists());
	}

	@Test
	public void volumeKeysToggleTheTorchAndThePickerSwitchesCamera() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("volume_key_action", "2").commit();
		CameraScreen screen = new CameraScreen().pastTutorial().start(CameraScreen.mode("2"));
		VideoCamera mode = screen.mode();
		screen.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, mode.cameraParameters.getFlashMode());

		// Switching camera restarts the screen in its mode, which then opens the front camera.
		screen.activity.findViewById(R.id.camera_picker).performClick();
		Intent relaunch = screen.nextStarted();
		// The relaunch carries the mode under :camera_mode; delivering it and calling surface
		// reopens the mode on camera id 1.
		assertEquals("2", relaunch.getStringExtra(":camera_mode"));
		screen.controller.newIntent(relaunch);
		screen.surface();
		assertEquals(1, ((VideoCamera) screen.mode()).cameraId);
	}

	@Test
	public void aTapWhileRecordingTakesASnapshot() {
		CameraScreen screen = new CameraScreen().pastTutorial().start(CameraScreen.mode("2"));
		VideoCamera mode = screen.mode();
		// The snapshot flag is set on the mode's parameters after start, and 2000 ms of recording
		// come before the tap.
		mode.cameraParameters.set("video-snapshot-supported", "true");
		shutter(screen);
		screen.run(2000);
		View preview = screen.activity.findViewById(R.id.camera_preview);
		long now = SystemClock.uptimeMillis();
		mode.onTouch(preview, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		mode.onTouch(preview, MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
		screen.run(500);
		assertEquals(1, screen.mediaStore.tables.get(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath()).size());
	}

	@Test
	public void theSoundAndHeadsetRemotesStartAndStopRecording() {
		RuntimeEnvironment.getApplication().getSharedPreferences("startup_pref", 0).edit().putBoolean("p7", false).putBoolean("p8", false).commit();
		for (String remote : new String[] {"2", "1"}) {
			// Runs once with remote mode "2" and once with "1"; each run starts with one
			// notifyListener and stops with the next.
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("pref_remote_mode_key", remote).commit();
			CameraScreen screen = new CameraScreen().pastTutorial().start(CameraScreen.mode("2"));
			VideoCamera mode = screen.mode();
			ReflectionHelpers.setField(mode, "lastPauseTime", 0L);
			mode.remoteController.notifyListener();
			screen.run(300);
			assertTrue(remote, mode.isRecording());
			screen.run(1000);
			mode.remoteController.notifyListener();
			screen.run(300);
			assertFalse(remote, mode.isRecording());
			// Each screen is destroyed before the next remote mode is tried.
			screen.controller.pause().stop().destroy();
		}
	}

	@Test
	public void theSizeButtonSetsTheVideoQuality() {
		CameraScreen screen = new CameraScreen().pastTutorial().start(CameraScreen.mode("2"));
		View button = screen.activity.findViewById(R.id.imagesize_setting_button);
		long now = SystemClock.uptimeMillis();
		// A lone DOWN opens the size list.
		button.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		android.widget.ListView sizes = screen.activity.findViewById(R.id.frame_layout).findViewById(R.id.settingList);
		assertEquals("1280x720", sizes.getAdapter().getItem(0));
		sizes.performItemClick(null, 0, 0);
		// Choosing 1280x720 stores QUALITY_720P as a string.
		assertEquals(String.valueOf(android.media.CamcorderProfile.QUALITY_720P),
				PreferenceManager.getDefaultSharedPreferences(screen.activity).getString("pref_video_quality_key", null));
	}
}
