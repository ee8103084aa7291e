/*
 * Checks the setting buttons and popups for interval shooting, time-lapse, stop motion, the video
 * timer, exposure, location and Android settings. Setup resets ControlCallbacks and hosts an empty
 * frame with the frame_layout id in a plain activity. Each button is added to that frame and
 * opened with its values and a listener. The popup's pickers and buttons are then found in the
 * frame and clicked, and the reported values are collected in order. One time-lapse test runs on
 * the full camera screen in mode "3" to check the stored preference.
 */
package com.dalsatro.remotecamera.camera.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.preference.PreferenceManager;

import com.dalsatro.remotecamera.R;
import com.dalsatro.remotecamera.camera.CameraScreen;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingPopupsTest {
	private Activity activity;
	private FrameLayout frame;
	private final List<Object> reported = new ArrayList<>();

	@Before
	public void setUp() {
		ControlCallbacks.release();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		frame = new FrameLayout(activity);
		frame.setId(R.id.frame_layout);
		activity.setContentView(frame);
	}

	/**
	 * Adds the view to the frame and returns it with its own type, so it can be created and added
	 * in one expression.
	 */
	private <T extends View> T add(T button) {
		frame.addView(button);
		return button;
	}

	@Test
	public void intervalPopupReportsTheShootingTimeAndInterval() {
		IntervalSettingButton button = add(new IntervalSettingButton(activity, null));
		// The 2000 ms interval comes first and the 30000 ms duration second, as the picker checks
		// show. The listener receives duration first, then interval.
		button.show(2000, 30000, (duration, interval) -> reported.add(duration + "/" + interval));
		HmsPicker durationPicker = frame.findViewById(R.id.durationTimePicker);
		HmsPicker intervalPicker = frame.findViewById(R.id.intervalTimePicker);
		assertEquals(30000, durationPicker.getTime());
		assertEquals(2000, intervalPicker.getTime());

		durationPicker.setTime(60000);
		frame.findViewById(R.id.setButton).performClick();
		assertEquals(List.of("60000/2000"), reported);
	}

	@Test
	public void timelapsePopupReportsIntervalLengthAndModeAndRefusesAShortInterval() {
		TimelapseSettingButton button = add(new TimelapseSettingButton(activity, null));
		// 10 minutes recorded into 20 s of video at 30 fps: one frame per second.
		button.configure(600000, 20000, 30, 1,
				(interval, length, mode) -> reported.add(interval + "/" + length + "/" + mode));
		// 600000 ms / (20 s × 30 fps) = 1000 ms per frame. Auto reports length 20000 and mode 1,
		// while manual reports the same interval with length 0.
		frame.findViewById(R.id.setAutoButton).performClick();
		frame.findViewById(R.id.setManualButton).performClick();
		assertEquals(List.of("1000/20000/1", "1000/0/1"), reported);

		// Shortening the recording below the video length leaves no valid interval to report.
		HmsPicker record = frame.findViewById(R.id.recordTimePicker);
		record.setTime(10000);
		TimelapseSettingPopup popup = null;
		for (int i = 0; i < frame.getChildCount(); i++) {
			if (frame.getChildAt(i) instanceof TimelapseSettingPopup) {
				popup = (TimelapseSettingPopup) frame.getChildAt(i);
			}
		}
		// Calls onTimeChanged directly so the popup recomputes from the new 10 s record time.
		popup.onTimeChanged(record, 0, 10);
		frame.findViewById(R.id.setManualButton).performClick();
		// The count stays at two: the manual press after the change reports nothing.
		assertEquals(2, reported.size());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void timelapseLengthIsChosenOnItsPickerAndStoredBySetWithLength() {
		CameraScreen screen = new CameraScreen().pastTutorial().start(CameraScreen.mode("3"));
		// Opens the time-lapse popup on the real camera screen in mode "3".
		CameraScreen.tap(screen.activity.findViewById(R.id.lapse_setting_button));
		HmsPicker length = screen.activity.findViewById(R.id.lapseTimePicker);
		assertTrue(length.isShown());
		// The stored 3 minutes of video cut to 1 minute on the picker's minutes field.
		NumberPicker minutes = (NumberPicker) length.getChildAt(1);
		minutes.setValue(1);
		// NumberPicker.setValue does not notify the change listener, so onValueChange is called
		// with the old value 3 and the new value 1.
		length.onValueChange(minutes, 3, 1);
		screen.activity.findViewById(R.id.setAutoButton).performClick();
		// One minute is stored as 60000 ms.
		assertEquals(60000, PreferenceManager.getDefaultSharedPreferences(screen.activity).getInt("pref_lapse_video_duration", 0));
	}

	@Test
	public void stopmotionPopupReportsTheFrameStretch() {
		StopmotionSettingButton button = add(new StopmotionSettingButton(activity, null));
		button.configure(frame, 30, 6, reported::add);
		SmallNumberPicker picker = frame.findViewById(R.id.framePicker);
		// Picking 12 and pressing OK must report 12 once.
		picker.setValue(12);
		frame.findViewById(R.id.okButton).performClick();
		assertEquals(List.of(12), reported);
	}

	@Test
	public void videoTimerPopupSetsAndClearsTheLimit() {
		VideoTimerSettingButton button = add(new VideoTimerSettingButton(activity, null));
		// Set reports the 90000 ms limit, and clear reports 0.
		button.showPopup(90000, reported::add);
		frame.findViewById(R.id.setButton).performClick();
		frame.findViewById(R.id.clearButton).performClick();
		assertEquals(List.of(90000, 0), reported);
	}

	@Test
	public void exposureStepsStopAtTheRange() {
		ExposureSettingButton button = add(new ExposureSettingButton(activity, null));
		// Range -1..1 in steps of 0.5: starting at 0, three presses report 0.5, then 1, then 1
		// again, because a press at the top still reports.
		button.setExposureRange(-1f, 1f);
		button.setExposureStep(0.5f);
		button.setOnExposureSettingChangeListener(reported::add);
		for (int i = 0; i < 3; i++) {
			button.findViewById(R.id.plusButton).performClick();
		}
		assertEquals(List.of(0.5f, 1f, 1f), reported);
	}

	@Test
	public void locationAndBluetoothEntriesOpenTheSystemSettings() {
		LocationEnablePopup location = (LocationEnablePopup) LayoutInflater.from(activity)
				.inflate(R.layout.location_enable_popup, frame, false);
		frame.addView(location);
		location.show(0);
		// The setting button must open the system location settings and hide the popup.
		location.findViewById(R.id.settingButton).performClick();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, opened.getAction());
		assertEquals(View.GONE, location.getVisibility());

		AndroidSettingListPopup list = (AndroidSettingListPopup) LayoutInflater.from(activity)
				.inflate(R.layout.android_setting_list_popup, frame, false);
		frame.addView(list);
		ListView items = list.findViewById(R.id.settingList);
		// Item 1 of the Android settings list opens the Bluetooth settings, and idling runs the
		// posted start before the check.
		items.performItemClick(null, 1, 1);
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(activity).getNextStartedActivity().getComponent().getClassName().endsWith("BluetoothSettingsActivity"));
	}
}
