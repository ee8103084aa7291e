/*
 * Indicator button that owns a TimelapseSettingPopup and relays its confirmed settings. configure
 * stores duration, interval, frame rate and frame count, creates the popup on the first call, and
 * pushes the values with setTimes. The popup reports back through onSettingChanged, which hides it
 * and forwards the values to the outer listener.
 */
package com.dalsatro.remotecamera.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.dalsatro.remotecamera.R;

public class TimelapseSettingButton extends AbstractIndicatorButton
		implements TimelapseSettingPopup.OnTimelapseSettingChangeListener {
	private long duration, interval;
	private int frameRate, frameCount;
	private TimelapseSettingPopup.OnTimelapseSettingChangeListener listener;

	public TimelapseSettingButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void createPopup() {
		final LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The popup is added to the view with id frame_layout, found from the root, so the button
		// must be attached to a hierarchy containing that view when this runs.
		final ViewGroup popupParent = (ViewGroup) getRootView().findViewById(R.id.frame_layout);
		final TimelapseSettingPopup result = (TimelapseSettingPopup) inflater
				.inflate(R.layout.timelapse_setting_popup, popupParent, false);
		// This button is the popup's listener; the outer listener hears from the popup only
		// through onSettingChanged.
		result.setOnTimelapseSettingChangeListener(this);
		popupParent.addView(result);
		popup = result;
		popup.reset();
	}

	/**
	 * Called when the popup confirms new settings; forwards them to the
	 * listener.
	 */
	@Override
	public void onSettingChanged(final long newDuration, final int newFrameRate, final int newFrameCount) {
		hidePopup(true);
		if (listener != null) {
			listener.onSettingChanged(newDuration, newFrameRate, newFrameCount);
		}
	}

	/**
	 * To set a specified time on the setting popup.
	 */
	public void configure(final long duration, final long intervalInMs,
			final int frameRate, final int frameCount,
			final TimelapseSettingPopup.OnTimelapseSettingChangeListener listener) {
		this.duration = duration;
		this.interval = intervalInMs;
		this.frameRate = frameRate;
		this.listener = listener;
		this.frameCount = frameCount;
		if (popup == null) {
			createPopup();
		}
		updatePopup();
	}

	/**
	 * Updates the frame rate shown in the popup.
	 */
	public void setFrameRate(final int frameRate) {
		// Requires configure to have run, since the popup is created there; unlike updatePopup,
		// this sends only the frame rate.
		this.frameRate = frameRate;
		final TimelapseSettingPopup popup = (TimelapseSettingPopup) this.popup;
		popup.setFrameRate(this.frameRate);
	}

	@Override
	public void updatePopup() {
		final TimelapseSettingPopup popup = (TimelapseSettingPopup) this.popup;
		popup.setTimes(duration, interval, frameRate, frameCount);
	}
}
