/*
 * Tests the camera singleton: a request opens camera 0 on the manager's own thread and answers
 * through the callback handler, and a stop releases the camera even if it comes while the open is
 * still running. Each test starts from a cleared singleton with the camera permission and the
 * camera feature granted. Replies reach the test only when the main looper is served, which
 * `awaitReply` does.
 */
package com.dalsatro.remotecamera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.dalsatro.remotecamera.R;
import com.dalsatro.remotecamera.device.ShadowDeviceCamera;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraManagerTest {
	private Activity activity;
	private final List<Message> replies = new ArrayList<>();

	@Before
	public void setUp() {
		// Registers camera 0 with Robolectric so that `Camera.open(0)` finds a camera to open.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		// Drops the singleton so that no camera or handler from an earlier test carries over.
		ReflectionHelpers.setStaticField(CameraManager.class, "instance", null);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		// The handler runs on the main looper, so a reply is only recorded when the test idles
		// that looper.
		CameraManager.getInstance().setCallbackHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The looper recycles a message after dispatch, so a copy is kept to read `what`,
				// `arg1` and `obj` later.
				replies.add(Message.obtain(msg));
			}
		});
	}

	/**
	 * Polls at most 100 times with 20 ms sleeps, about 2 s, and idles the main looper each round
	 * so the reply can land. It returns quietly on timeout, and the following `replies.get(0)`
	 * then fails.
	 */
	private void awaitReply() throws InterruptedException {
		for (int i = 0; i < 100 && replies.isEmpty(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void theCameraOpensOnItsThreadAndIsReleased() throws Exception {
		CameraManager manager = CameraManager.getInstance();
		assertEquals(1, manager.requestCamera(activity, 0));
		awaitReply();
		assertEquals(1, replies.get(0).what);
		assertEquals(2, replies.get(0).arg1);
		assertTrue(replies.get(0).obj instanceof Camera);
		assertTrue(manager.isOpen());

		// The stop must release the same `Camera` object that the reply handed out.
		assertEquals(3, manager.stopCamera());
		assertFalse(manager.isOpen());
		assertTrue(shadowOf((Camera) replies.get(0).obj).isReleased());
	}

	/** A camera that takes until the test lets it finish to open. */
	@Implements(Camera.class)
	public static class SlowOpenCamera extends ShadowDeviceCamera {
		/**
		 * Counted down once `open` has begun, so the test knows the manager's thread is inside the
		 * open.
		 */
		static final CountDownLatch opening = new CountDownLatch(1);
		/**
		 * Holds the open until the test releases it. Both latches are static and count down only
		 * once.
		 */
		static final CountDownLatch finish = new CountDownLatch(1);

		@Implementation
		protected static Camera open(int cameraId) {
			opening.countDown();
			try {
				finish.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// After the wait it falls back to Robolectric's own camera, so the opened object is
			// still a shadowed `Camera`.
			return ShadowCamera.open(cameraId);
		}
	}

	@Test
	@Config(shadows = SlowOpenCamera.class)
	public void aStopWhileTheCameraOpensReleasesItOnceOpen() throws Exception {
		CameraManager manager = CameraManager.getInstance();
		manager.requestCamera(activity, 0);
		// Waits up to 2 s for the open to start, so the following stop really lands in the middle
		// of the open.
		assertTrue(SlowOpenCamera.opening.await(2, TimeUnit.SECONDS));
		// A second thread lets the open finish 200 ms later, while the test thread is already
		// calling `stopCamera`.
		new Thread(() -> {
			CameraScreen.sleep(200);
			SlowOpenCamera.finish.countDown();
		}).start();
		manager.stopCamera();
		awaitReply();
		assertFalse(manager.isOpen());
		// The camera that finished opening after the stop must still have been released.
		assertTrue(shadowOf((Camera) replies.get(0).obj).isReleased());
	}

	@Test
	public void aDisabledOrForbiddenCameraIsNotOpened() {
		// With the permission denied, the request is refused without opening and returns the code
		// 0.
		shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
		assertEquals(0, CameraManager.getInstance().requestCamera(activity, 0));
		DevicePolicyManager policy = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
		android.content.ComponentName admin = new android.content.ComponentName(activity, Activity.class);
		// The permission stays denied from above, so the 5 expected next shows the disabled-camera
		// result is the one reported when both apply.
		shadowOf(policy).setActiveAdmin(admin);
		policy.setCameraDisabled(admin, true);
		assertEquals(5, CameraManager.getInstance().requestCamera(activity, 0));
	}

	@Test
	public void aDeadCameraServerClosesTheCameraAndShowsTheError() throws Exception {
		CameraManager.getInstance().requestCamera(activity, 0);
		awaitReply();
		// Drives the error callback directly, as the framework would, with no camera object.
		new CameraErrorCallback(activity).onError(Camera.CAMERA_ERROR_SERVER_DIED, null);
		assertFalse(CameraManager.getInstance().isOpen());
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		// The dialog must show the server-died message text from the app's strings.
		assertEquals(activity.getString(R.string.msg_camera_error_server_died),
				((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
	}
}
