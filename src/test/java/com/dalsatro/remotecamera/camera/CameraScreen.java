package com.dalsatro.remotecamera.camera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.provider.MediaStore;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dalsatro.remotecamera.CameraApp;
import com.dalsatro.remotecamera.R;
import com.dalsatro.remotecamera.TutorialActivity;
import com.dalsatro.remotecamera.b.ToastHelper;
import com.dalsatro.remotecamera.camera.setting.PreferenceStore;
import com.dalsatro.remotecamera.camera.shutter.CameraProvider;
import com.dalsatro.remotecamera.camera.ui.ControlCallbacks;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device for the camera tests: a back and a front camera with video profiles, a mounted
 * storage with room, a media store, and the camera started from its intents as Android does.
 */
public final class CameraScreen {
	public MediaStoreProvider mediaStore;
	public ActivityController<CameraActivityBase> controller;
	public CameraActivityBase activity;

	/** Sets the device up and clears what an earlier test left in the app's singletons. */
	public CameraScreen() {
		// Static fields outlive a single test, so every singleton the camera code uses is reset
		// before the device is built.
		ReflectionHelpers.setStaticField(CameraManager.class, "instance", null);
		ReflectionHelpers.setStaticField(CameraApp.class, "videoClipList", null);
		ReflectionHelpers.setStaticField(CameraApp.class, "frameCache", null);
		ReflectionHelpers.setStaticField(CameraApp.class, "mergeState", 0);
		ReflectionHelpers.setStaticField(CameraApp.class, "mergeTaskCount", 0);
		ReflectionHelpers.setStaticField(ToastHelper.class, "toast", null);
		PreferenceStore.releaseInstance();
		ControlCallbacks.release();
		CameraProvider.clearInstance();
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		// Both cameras get a profile for each quality that a mode may request, all with the same
		// 1280x720, 30 fps H.264 and AAC values.
		for (int camera = 0; camera < 2; camera++) {
			for (int quality : new int[] {CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_720P,
					CamcorderProfile.QUALITY_TIME_LAPSE_HIGH}) {
				ShadowCamcorderProfile.addProfile(camera, quality, ShadowCamcorderProfile.createProfile(
						30, quality, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
						8000000, 30, 1280, 720, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
			}
		}
		// Location is granted along with camera and audio, so the location tracker can run during
		// recording.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The arguments are total, free and available blocks for the Camera folder, so the free
		// space checks pass.
		ShadowStatFs.registerStats(new File(MediaSaver.baseDirectory, "Camera"), 1000000, 900000, 900000);
		// The media store is registered under its authority, so inserts and queries through the
		// content resolver reach MediaStoreProvider.
		mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	}

	/** Passes the first start as a user does: the launcher opens the tutorial, whose help button marks it seen. */
	public CameraScreen pastTutorial() {
		// A launcher start opens the tutorial rather than the camera, and that tutorial intent is
		// taken from the first activity's started intents.
		CameraActivityBase first = Robolectric.buildActivity(CameraActivityBase.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		Intent tutorialIntent = shadowOf(first).getNextStartedActivity();
		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, tutorialIntent).setup().get();
		tutorial.findViewById(R.id.open_help).performClick();
		return this;
	}

	/** Starts the camera activity from the intent, opens the camera and gives it its surface. */
	public CameraScreen start(Intent intent) {
		controller = Robolectric.buildActivity(CameraActivityBase.class, intent).setup();
		activity = controller.get();
		surface();
		return this;
	}

	public static Intent mode(String mode) {
		return new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA).putExtra(":camera_mode", mode);
	}

	/** The camera opens on its own thread; this waits for its answer and hands over the surface. */
	public void surface() {
		// The loop stops once the camera is open or the activity is finishing, at most about 2 s.
		// The surface is still handed over either way.
		for (int i = 0; i < 100 && !CameraManager.getInstance().isOpen() && !activity.isFinishing(); i++) {
			sleep(20);
			ShadowLooper.idleMainLooper();
		}
		ShadowLooper.idleMainLooper();
		SurfaceView preview = activity.findViewById(R.id.camera_preview);
		if (preview != null) {
			// Callbacks get a portrait surface of 720 wide and 1280 high, with a real Surface that
			// the camera can draw the preview into.
			SurfaceHolder holder = deviceHolder(shadowOf(preview).getFakeSurfaceHolder());
			for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
				callback.surfaceCreated(holder);
				callback.surfaceChanged(holder, 0, 720, 1280);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	/** The preview surface as a device gives it: Robolectric's holder with a real Surface. */
	private static SurfaceHolder deviceHolder(final ShadowSurfaceView.FakeSurfaceHolder fake) {
		// Only getSurface and isCreating are answered here. Every other call goes to Robolectric's
		// holder. isCreating returns false, so the surface counts as ready.
		final Surface surface = new Surface(new SurfaceTexture(false));
		return (SurfaceHolder) java.lang.reflect.Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
				new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> {
					if (method.getName().equals("getSurface")) {
						return surface;
					}
					if (method.getName().equals("isCreating")) {
						return false;
					}
					return method.invoke(fake, args);
				});
	}

	/** The camera mode that the activity runs. */
	public <T> T mode() {
		// The return type is generic, so callers assign it to the mode class they expect. A wrong
		// type fails with a ClassCastException at that assignment.
		return ReflectionHelpers.getField(activity, "cameraHelper");
	}

	public Camera camera() {
		return ReflectionHelpers.getField(mode(), "camera");
	}

	/** Lets background work (savers, threads) run for a while with the main looper served. */
	public void run(long millis) {
		long end = System.currentTimeMillis() + millis;
		// do/while serves the looper at least once, even for 0 ms.
		do {
			sleep(10);
			ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
		} while (System.currentTimeMillis() < end);
	}

	public Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** A finger put down on the view, as the camera screen's setting buttons react to. */
	public static void tap(android.view.View view) {
		long now = android.os.SystemClock.uptimeMillis();
		// Only ACTION_DOWN is sent, without an UP, because the setting buttons act on the finger
		// going down.
		view.onTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
	}
}
