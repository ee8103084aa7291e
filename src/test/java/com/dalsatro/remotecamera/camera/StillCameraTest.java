/*
 * Exercises the still and sequence photo modes through a screen helper. The helper starts the
 * camera activity, lets time pass and exposes the activity, camera and in-memory media store.
 * Tests press the shutter or other views as a user would, then check the image rows and the files
 * they name, the thumbnail, capture-request results and camera parameters. Camera capabilities are
 * set before the screen starts by opening camera 0, editing its shadow parameters and releasing
 * it. Two sequence tests reach a thread through reflection, one to force a race and one to stall a
 * save.
 */
package com.dalsatro.remotecamera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.ListView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.hardware.Camera;
import android.provider.MediaStore;

import com.dalsatro.remotecamera.R;
import com.dalsatro.remotecamera.camera.ui.RotateImageView;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StillCameraTest {

	@Test
	public void aClickTakesThePictureSavesItAndShowsItsThumbnail() {
		// Mode "0" is the still mode these tests use, started after the tutorial is marked done;
		// the preview must already be running.
		CameraScreen screen = new CameraScreen().pastTutorial().start(CameraScreen.mode("0"));
		CameraModeBase mode = screen.mode();
		assertTrue(shadowOf(screen.camera()).isPreviewing());

		screen.activity.findViewById(R.id.shutter_button).performClick();
		// 500 ms lets the capture callback and the save complete.
		screen.run(500);

		List<ContentValues> images = screen.mediaStore.tables.get(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath());
		assertEquals(1, images.size());
		File saved = new File(images.get(0).getAsString(MediaStore.Images.ImageColumns.DATA));
		// Pictures are saved under the Camera subfolder of the saver's base directory.
		assertTrue(saved.getPath().startsWith(MediaSaver.baseDirectory + "/Camera/"));
		assertTrue(saved.exists());
		RotateImageView thumbnail = screen.activity.findViewById(R.id.thumbnail);
		assertNotNull(thumbnail.getDrawable());
		// A single picture leaves recordingState at 0.
		assertEquals(0, mode.recordingState);
	}

	@Test
	public void withoutStorageTheCaptureIsRefusedAndTheNoticeShows() {
		CameraScreen screen = new CameraScreen().pastTutorial().start(CameraScreen.mode("0"));
		// Storage is unmounted after start, so the refusal has to come at shutter time.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		screen.activity.findViewById(R.id.shutter_button).performClick();
		screen.run(300);
		// get only returns a list if the table exists, which the provider creates on any query or
		// insert; the refused capture must leave it without rows.
		assertTrue(screen.mediaStore.tables.get(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath()).isEmpty());
		// The no-storage text is searched through the content frame's view tree, where the notice
		// adds its text view.
		assertTrue(hasText(screen.activity.findViewById(android.R.id.content),
				screen.activity.getString(R.string.no_storage)));
	}

	@Test
	public void theThumbnailOpensTheLastPicture() {
		CameraScreen screen = new CameraScreen().pastTutorial().start(CameraScreen.mode("0"));
		screen.activity.findViewById(R.id.shutter_button).performClick();
		screen.run(500);
		screen.activity.findViewById(R.id.thumbnail).performClick();
		// nextStarted returns the activity the thumbnail click launched.
		Intent view = screen.nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Stripping the trailing id leaves the images table path, so the view intent targets one
		// item of that table, e.g. /…/images/media/1.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath(), view.getData().getPath().replaceAll("/\\d+$", ""));
	}

	@Test
	public void imageCaptureWritesToTheCallersUriAndSkipsTheTutorial() throws Exception {
		File output = File.createTempFile("capture", ".jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
				.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
		// No pastTutorial here: a capture request must reach the shutter without it.
		CameraScreen screen = new CameraScreen().start(intent);
		screen.activity.findViewById(R.id.shutter_button).performClick();
		screen.run(300);
		assertTrue(screen.activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen.activity).getResultCode());
		byte[] jpeg = java.nio.file.Files.readAllBytes(output.toPath());
		// JPEG data starts with the bytes FF D8.
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
		// Either no table was touched, or the images table has no rows: the capture request adds
		// nothing to the media store.
		assertTrue(screen.mediaStore.tables.isEmpty()
				|| screen.mediaStore.tables.get(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath()).isEmpty());

		// A capture request that reaches a running camera writes to its own output.
		File second = File.createTempFile("capture", ".jpg");
		CameraScreen running = new CameraScreen().pastTutorial().start(CameraScreen.mode("0"));
		// The request arrives through newIntent between pause and resume, as it does for an
		// activity that is already running.
		running.controller.pause().newIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
				.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(second))).resume();
		running.surface();
		running.activity.findViewById(R.id.shutter_button).performClick();
		running.run(300);
		assertTrue(second.length() > 0);
	}

	@Test
	public void imageCaptureWithoutOutputReturnsABitmapAndBackCancels() {
		CameraScreen screen = new CameraScreen().start(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
		screen.activity.findViewById(R.id.shutter_button).performClick();
		screen.run(300);
		assertEquals(Activity.RESULT_OK, shadowOf(screen.activity).getResultCode());
		// Without an output URI, the result carries a Bitmap under the "data" extra.
		assertTrue(shadowOf(screen.activity).getResultIntent().getParcelableExtra("data") instanceof Bitmap);

		CameraScreen again = new CameraScreen().start(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
		// Back during a capture request gives RESULT_CANCELED and finishes.
		again.activity.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(again.activity).getResultCode());
		assertTrue(again.activity.isFinishing());
	}

	@Test
	public void aSequenceShootsAtItsIntervalUntilASecondPress() {
		CameraScreen screen = new CameraScreen().pastTutorial().start(CameraScreen.mode("1"));
		SequenceCameraMode mode = screen.mode();
		// Set to (0, 200): a 200 ms interval, and a first value of 0 under which the sequence is
		// still running after a second; the time-limit test uses (1000, 300).
		mode.onIntervalSet(0, 200);
		screen.activity.findViewById(R.id.shutter_button).performClick();
		// After 300 ms the sequence is running; 700 ms more lets further 200 ms shots land before
		// the second press stops it.
		screen.run(300);
		assertTrue(mode.isRecording());
		screen.run(700);
		screen.activity.findViewById(R.id.shutter_button).performClick();
		screen.run(400);
		assertFalse(mode.isRecording());
		List<ContentValues> rows = screen.mediaStore.tables.get(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath());
		int shots = rows.size();
		// About a second at 200 ms allows roughly five shots; three is the lower bound, leaving
		// room for timing slack.
		assertTrue("shots: " + shots, shots >= 3);
		// Three shots or more in about a second share a timestamp, yet each row keeps its own file.
		java.util.Set<String> files = new java.util.HashSet<>();
		for (ContentValues row : rows) {
			File file = new File(row.getAsString(MediaStore.Images.ImageColumns.DATA));
			assertTrue(file.exists() && file.getName().equals(row.getAsString(MediaStore.Images.ImageColumns.DISPLAY_NAME)));
			files.add(file.getPath());
		}
		// The set matches the row count only if no two rows share a path.
		assertEquals(shots, files.size());
		TextView status = screen.activity.findViewById(R.id.recording_time);
		// The status ends with " @", the rapid-shooting label, " : " and the count, e.g. "
		// @<label> : 4".
		assertTrue(status.getText().toString(), status.getText().toString().endsWith(" @" + screen.activity.getString(R.string.rapid_shooting) + " : " + shots));
	}

	@Test
	public void aPictureArrivingJustBeforeTheSequenceWaitsDoesNotStallIt() {
		CameraScreen screen = new CameraScreen().pastTutorial().start(CameraScreen.mode("1"));
		SequenceCameraMode mode = screen.mode();
		mode.onIntervalSet(0, 200);
		screen.activity.findViewById(R.id.shutter_button).performClick();
		// The sequence thread is read by reflection so the test can hold its monitor.
		Thread sequence = org.robolectric.util.ReflectionHelpers.getField(mode, "sequenceThread");
		// The sequence thread has seen the first shot busy and waits for the lock; the picture
		// arrives and notifies before it gets there.
		synchronized (sequence) {
			// Holding that monitor, this waits up to 200 × 10 ms = 2 s for the sequence thread to
			// block on it. The main looper then runs on this same thread, so the picture callback
			// can enter the monitor and notify while the sequence thread is still outside.
			for (int i = 0; i < 200 && sequence.getState() != Thread.State.BLOCKED; i++) {
				CameraScreen.sleep(10);
			}
			org.robolectric.shadows.ShadowLooper.idleMainLooper();
		}
		screen.run(800);
		int shots = screen.mediaStore.tables.get(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath()).size();
		screen.activity.findViewById(R.id.shutter_button).performClick();
		// The last picture lands within this test, not in the next one.
		screen.run(300);
		// At least three shots means the early notify did not leave the sequence stuck after its
		// first shot.
		assertTrue("shots: " + shots, shots >= 3);
	}

	@Test
	public void stoppingASequenceWhileASaveIsQueuedReturnsAndTheSaveStillLands() throws Exception {
		CameraScreen screen = new CameraScreen().pastTutorial().start(CameraScreen.mode("1"));
		SequenceCameraMode mode = screen.mode();
		mode.onIntervalSet(0, 200);
		java.util.concurrent.CountDownLatch slowStore = new java.util.concurrent.CountDownLatch(1);
		// Every insert blocks until the latch opens, so a save is still queued when the sequence
		// is stopped.
		mode.mediaStore = new MediaClient(screen.activity) {
			@Override
			public Uri insert(Uri table, ContentValues values) throws android.os.RemoteException {
				try {
					slowStore.await();
				} catch (InterruptedException e) {
					// Restores the interrupt flag and goes on with the insert.
					Thread.currentThread().interrupt();
				}
				return super.insert(table, values);
			}
		};
		screen.activity.findViewById(R.id.shutter_button).performClick();
		screen.run(400);
		assertTrue(mode.isRecording());
		// Should the stop hang, the saver is told to end after 5 s so that the test fails instead.
		Thread watchdog = new Thread(() -> {
			try {
				Thread.sleep(5000);
				org.robolectric.util.ReflectionHelpers.setField(mode.imageSaver, "stopped", true);
			} catch (InterruptedException e) {
			}
		});
		watchdog.start();
		long start = System.currentTimeMillis();
		// The stopping press runs on the test thread and is timed by wall clock; it must return
		// while the insert is still blocked.
		screen.activity.findViewById(R.id.shutter_button).performClick();
		long stopTime = System.currentTimeMillis() - start;
		// Interrupted right after the press, so in a passing run the watchdog never touches the
		// saver.
		watchdog.interrupt();
		assertTrue("stop took " + stopTime + " ms", stopTime < 2000);

		// Opening the latch lets the queued save finish; exactly one row shows the stop kept it.
		slowStore.countDown();
		screen.run(500);
		assertFalse(mode.isRecording());
		assertEquals(1, screen.mediaStore.tables.get(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath()).size());
	}

	@Test
	public void aSequenceEndsAtItsTimeLimit() {
		CameraScreen screen = new CameraScreen().pastTutorial().start(CameraScreen.mode("1"));
		SequenceCameraMode mode = screen.mode();
		mode.onIntervalSet(1000, 300);
		screen.activity.findViewById(R.id.shutter_button).performClick();
		screen.run(1800);
		assertFalse(mode.isRecording());
		int shots = screen.mediaStore.tables.get(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath()).size();
		// A 1000 ms limit at a 300 ms interval allows shots near 0, 300, 600 and 900 ms, four in
		// all; the range 3 to 5 allows for timing slack.
		assertTrue("shots: " + shots, shots >= 3 && shots <= 5);
	}

	/** A back camera with auto and continuous focus, one focus area, and face detection when maxFaces > 0. */
	private static void backCamera(int maxFaces) {
		// The settings are written back with setParameters before release, so the screen started
		// afterwards sees them.
		Camera device = Camera.open(0);
		Camera.Parameters capabilities = device.getParameters();
		ShadowCamera.ShadowParameters shadow = Shadow.extract(capabilities);
		shadow.setSupportedFocusModes("auto", "continuous-picture");
		shadow.setMaxNumFocusAreas(1);
		// Face detection is offered through the raw max-num-detected-faces-hw parameter; 0 offers
		// none.
		capabilities.set("max-num-detected-faces-hw", String.valueOf(maxFaces));
		device.setParameters(capabilities);
		device.release();
	}

	/** Picks the entry at the position of the focus indicator's list, as a user does. */
	private static void chooseFocus(CameraScreen screen, int position) {
		// Tapping the focus indicator opens its list, whose positions follow the supported modes.
		CameraScreen.tap(screen.activity.findViewById(R.id.focusmode_indicator));
		ListView values = screen.activity.findViewById(R.id.frame_layout).findViewById(R.id.settingList);
		// A null view is enough to pick by position; 100 ms lets the choice take effect.
		values.performItemClick(null, position, position);
		screen.run(100);
	}

	@Test
	public void faceFocusStartsFaceDetectionAndDrawsTheReportedFaces() {
		backCamera(3);
		CameraScreen screen = new CameraScreen().pastTutorial().start(CameraScreen.mode("0"));
		// Auto, continuous, face, manual: face is chosen, and again after auto.
		chooseFocus(screen, 2);
		// Leaving face focus for auto and choosing it again checks that detection restarts.
		chooseFocus(screen, 0);
		chooseFocus(screen, 2);
		Camera camera = screen.camera();
		// The camera's mFaceDetectionRunning field confirms that detection was started.
		assertTrue(org.robolectric.util.ReflectionHelpers.<Boolean>getField(camera, "mFaceDetectionRunning"));

		Camera.Face face = new Camera.Face();
		// The rectangle covers -100..100 of the camera's -1000..1000 face coordinates, with a
		// score of 90.
		face.rect = new android.graphics.Rect(-100, -100, 100, 100);
		face.score = 90;
		// The listener the mode registered is fetched and called by hand, as the camera would call
		// it.
		Camera.FaceDetectionListener listener = org.robolectric.util.ReflectionHelpers.getField(camera, "mFaceListener");
		listener.onFaceDetection(new Camera.Face[] {face}, camera);
		// The face view's faces field holds what it was given to draw.
		Camera.Face[] drawn = org.robolectric.util.ReflectionHelpers.getField(screen.activity.findViewById(R.id.face_view), "faces");
		assertEquals(1, drawn.length);
	}

	@Test
	public void manualFocusShootsWithoutAutofocusAndATapFocuses() {
		backCamera(0);
		CameraScreen screen = new CameraScreen().pastTutorial().start(CameraScreen.mode("0"));
		// Auto, continuous, manual.
		chooseFocus(screen, 2);
		// With manual chosen, the camera's focus mode still reads auto.
		assertEquals("auto", screen.camera().getParameters().getFocusMode());
		// A finger on the shutter and off again: the press would focus, the release shoots.
		View shutter = screen.activity.findViewById(R.id.shutter_button);
		long now = SystemClock.uptimeMillis();
		// DOWN, then UP 100 ms later on the shutter: one picture must be saved with no autofocus
		// requested.
		shutter.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shutter.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 1, 1, 0));
		screen.run(500);
		assertEquals(1, screen.mediaStore.tables.get(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath()).size());
		assertFalse(shadowOf(screen.camera()).hasRequestedAutoFocus());

		CameraModeBase mode = screen.mode();
		// An UP at (100,100) on the preview is what requests autofocus in manual focus.
		mode.onTouch(screen.activity.findViewById(R.id.camera_preview), MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 100, 0));
		assertTrue(shadowOf(screen.camera()).hasRequestedAutoFocus());
	}

	/**
	 * Depth-first search for a TextView whose text equals the given string; a view that is neither
	 * a match nor a group gives false.
	 */
	static boolean hasText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (hasText(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void flashExposureAndTouchFocusSetTheCamera() {
		// A back camera with a flash, exposure steps and focus areas.
		Camera device = Camera.open(0);
		Camera.Parameters capabilities = device.getParameters();
		ShadowCamera.ShadowParameters shadow = Shadow.extract(capabilities);
		shadow.setSupportedFlashModes("off", "auto", "on");
		shadow.setSupportedFocusModes("auto", "continuous-picture");
		shadow.setMaxNumFocusAreas(1);
		shadow.setMaxNumMeteringAreas(1);
		// Exposure runs from -4 to 4 in 0.5 steps, so one plus press moves the index from 0 to 1,
		// which is +0.5 EV.
		capabilities.set("max-exposure-compensation", "4");
		capabilities.set("min-exposure-compensation", "-4");
		capabilities.set("exposure-compensation-step", "0.5");
		device.setParameters(capabilities);
		device.release();
		// The focus mode preference is auto, so the preview tap below requests autofocus with an
		// area.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_camera_focusmode_key", "auto").commit();

		CameraScreen screen = new CameraScreen().pastTutorial().start(CameraScreen.mode("0"));
		CameraModeBase mode = screen.mode();
		View flash = screen.activity.findViewById(R.id.onscreen_flash_indicator);
		long now = SystemClock.uptimeMillis();
		// A lone DOWN passed to onTouchEvent opens the flash list; item 2 is "on" in the order
		// off, auto, on.
		flash.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		ListView values = screen.activity.findViewById(R.id.frame_layout).findViewById(R.id.settingList);
		values.performItemClick(null, 2, 2);
		assertEquals("on", screen.camera().getParameters().getFlashMode());

		screen.activity.findViewById(R.id.exposure_button).findViewById(R.id.plusButton).performClick();
		assertEquals(1, screen.camera().getParameters().getExposureCompensation());

		View preview = screen.activity.findViewById(R.id.camera_preview);
		mode.onTouch(preview, MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 100, 0));
		assertTrue(shadowOf(screen.camera()).hasRequestedAutoFocus());
		// Exactly one focus area, matching the maximum of 1 set above.
		assertEquals(1, screen.camera().getParameters().getFocusAreas().size());
	}
}
