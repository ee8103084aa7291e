/*
 * Tests how the camera settings tree is built from R.xml.camera_preferences against a shadow
 * camera, and how the setting widgets read and write it. Setup resets the ControlCallbacks and
 * PreferenceStore singletons and hosts an empty frame with the frame_layout id in a plain
 * activity. It registers a back and a front camera, then limits camera 0 to two white-balance,
 * flash and focus modes before loading the group. Tests tap indicators, pickers and buttons, then
 * check the stored value, the reported callbacks and the chosen icon.
 */
package com.dalsatro.remotecamera.camera.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.dalsatro.remotecamera.R;
import com.dalsatro.remotecamera.camera.CameraSizePair;
import com.dalsatro.remotecamera.camera.ui.CameraPicker;
import com.dalsatro.remotecamera.camera.ui.ControlCallbacks;
import com.dalsatro.remotecamera.camera.ui.ImageSaveSettingPopup;
import com.dalsatro.remotecamera.camera.ui.ImageSizeSettingButton;
import com.dalsatro.remotecamera.camera.ui.IndicatorButton;
import com.dalsatro.remotecamera.camera.ui.IndicatorTextButton;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CameraPreferencesTest {
	private Activity activity;
	private FrameLayout frame;
	private CameraPreferenceGroup group;
	/**
	 * Collects callback labels in the order they fire, so tests check both count and order.
	 */
	private final List<String> reported = new ArrayList<>();

	@Before
	public void setUp() {
		// Releasing both singletons first keeps a store or callback from an earlier test out of
		// this one.
		ControlCallbacks.release();
		PreferenceStore.releaseInstance();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		frame = new FrameLayout(activity);
		// The setting lists opened by taps are later looked up inside this frame, which carries
		// the frame_layout id.
		frame.setId(R.id.frame_layout);
		activity.setContentView(frame);

		Camera.CameraInfo back = new Camera.CameraInfo();
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		// No scene-mode values are set on these parameters, so the scene preference is expected to
		// be dropped from the group.
		Camera.Parameters parameters = Camera.open(0).getParameters();
		parameters.set("whitebalance-values", "auto,daylight");
		ShadowCamera.ShadowParameters shadow = Shadow.extract(parameters);
		shadow.setSupportedFlashModes("off", "on");
		shadow.setSupportedFocusModes("auto", "continuous-picture");
		// Passing both camera infos gives the camera-id preference a back and a front camera for
		// the picker test.
		group = new CameraSettings(activity, parameters, new Camera.CameraInfo[] {back, front})
				.load(R.xml.camera_preferences);
	}

	/**
	 * Sends a single ACTION_DOWN at (1, 1), with no up event. This is what the tests use to open a
	 * widget's list.
	 */
	private static void tap(android.view.View view) {
		long now = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
	}

	@Test
	public void unsupportedValuesAndSettingsAreDropped() {
		assertNull(group.findPreference("pref_camera_scenemode_key"));
		assertArrayEquals(new CharSequence[] {"auto", "daylight"},
				group.findPreference("pref_camera_whitebalance_key").getEntryValues());
		assertArrayEquals(new CharSequence[] {"off", "on"},
				group.findPreference("pref_camera_flashmode_key").getEntryValues());
		// Manual rests on auto; face is absent where the camera detects no faces.
		assertArrayEquals(new CharSequence[] {"auto", "continuous-picture", "manual"},
				group.findPreference("pref_camera_focusmode_key").getEntryValues());
		// The static helper takes the key out of the group, so a later lookup returns null.
		CameraSettings.removePreference(group, "pref_camera_flashmode_key");
		assertNull(group.findPreference("pref_camera_flashmode_key"));
	}

	@Test
	public void anIndicatorsChoiceIsStoredAndReported() {
		IndicatorButton indicator = new IndicatorButton(activity);
		frame.addView(indicator);
		indicator.setPreferece((IconListPreference) group.findPreference("pref_camera_whitebalance_key"));
		indicator.setOnSettingChangedListener(button -> reported.add("changed"));

		tap(indicator);
		ListView list = frame.findViewById(R.id.settingList);
		// Position 1 is "daylight", the second of the two supported white-balance values.
		list.performItemClick(null, 1, 1);

		assertEquals("daylight", PreferenceStore.getInstance(activity).getString("pref_camera_whitebalance_key", null));
		assertEquals(List.of("changed"), reported);
		// The indicator's icon must switch to the daylight drawable, checked through the resource
		// it was created from.
		assertEquals(R.drawable.ic_whitebalance_daylight,
				((org.robolectric.shadows.ShadowDrawable) Shadow.extract(indicator.getDrawable())).getCreatedFromResId());
	}

	@Test
	public void theSceneIndicatorRedrawsWhenItsTextChanges() {
		// This test builds its own group from a camera with three scene modes, so the scene
		// preference survives loading.
		Camera.Parameters parameters = Camera.open(0).getParameters();
		parameters.set("scene-mode-values", "auto,action,night");
		IconListPreference scene = (IconListPreference) new CameraSettings(activity, parameters,
				new Camera.CameraInfo[] {new Camera.CameraInfo()}).load(R.xml.camera_preferences)
				.findPreference("pref_camera_scenemode_key");
		IndicatorTextButton indicator = new IndicatorTextButton(activity);
		frame.addView(indicator);
		scene.setValue("night");
		indicator.setPreferece(scene);
		org.robolectric.shadows.ShadowView shadow = Shadow.extract(indicator);
		// Clearing the flag after the first binding means only the rebinding with a new value can
		// set it again.
		shadow.clearWasInvalidated();
		scene.setValue("action");
		indicator.setPreferece(scene);
		assertTrue(shadow.wasInvalidated());
	}

	@Test
	public void theCameraPickerSwitchesToTheOtherCamera() {
		CameraPicker picker = new CameraPicker(activity);
		picker.bind(group.findPreference("pref_camera_id_key"), () -> reported.add("switched"));
		picker.performClick();
		// Starting from camera 0, a click picks camera 1, the front camera, and a second click
		// returns to 0. Each click reports once.
		assertEquals(1, CameraSettings.readPreferredCameraId(PreferenceStore.getInstance(activity)));
		picker.performClick();
		assertEquals(0, CameraSettings.readPreferredCameraId(PreferenceStore.getInstance(activity)));
		assertEquals(List.of("switched", "switched"), reported);
	}

	@Test
	public void theImageSizeButtonOffersItsSizesAndReportsTheChoice() {
		ImageSizeSettingButton button = new ImageSizeSettingButton(activity, null);
		frame.addView(button);
		// Two sizes are offered, so the list must show exactly two rows, and row 1 is 1280x720.
		button.initialize(group, List.of(new CameraSizePair(1920, 1080), new CameraSizePair(1280, 720)),
				new ImageSaveSettingPopup.SaveSettingListener() {
					@Override
					public void onLocationSettingChanged(boolean isEnabled) {
						reported.add("location " + isEnabled);
					}

					@Override
					public void onVideoQualityChanged(int width, int height) {
						reported.add(width + "x" + height);
					}
				}, true);
		tap(button);
		ListView list = frame.findViewById(R.id.settingList);
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(null, 1, 1);
		frame.findViewById(R.id.locationSwitch).performClick();
		// Idles the main looper so any callback posted by the location switch runs before the
		// order is checked.
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("1280x720", "location true"), reported);
	}
}
