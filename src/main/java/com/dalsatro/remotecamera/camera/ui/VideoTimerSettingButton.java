/*
 * Indicator button that opens a video timer popup and loads the given time into it on every
 * showPopup. The popup is created once, inside the root view's frame_layout. The button listens to
 * the popup itself; after a time is set, it hides the popup and passes the time on to its own
 * listener.
 */
package com.dalsatro.remotecamera.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.dalsatro.remotecamera.R;

public class VideoTimerSettingButton extends AbstractIndicatorButton implements
		VideoTimerSettingPopup.OnVideoTimerSettingChangeListener {

	private int videoTime;
	private VideoTimerSettingPopup.OnVideoTimerSettingChangeListener listener;

	public VideoTimerSettingButton(Context context) {
		super(context);
	}

	public VideoTimerSettingButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Replaces the listener on every call, so the most recent caller receives the result.
	 */
	public void showPopup(int videoTime, VideoTimerSettingPopup.OnVideoTimerSettingChangeListener listener) {
		this.videoTime = videoTime;
		this.listener = listener;
		if (popup == null) {
			createPopup();
		}
		updatePopup();
	}

	@Override
	protected void createPopup() {
		LayoutInflater inflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup parent = (ViewGroup) getRootView().findViewById(R.id.frame_layout);

		// Inflated against the parent for layout parameters, then attached explicitly with
		// addView.
		VideoTimerSettingPopup popup = (VideoTimerSettingPopup) inflator.inflate(R.layout.video_timer_setting_popup,
				parent, false);
		popup.setOnVideoTimerSettingChangeListener(this);
		parent.addView(popup);
		this.popup = popup;
		popup.reset();
	}

	@Override
	public void updatePopup() {
		VideoTimerSettingPopup popup = (VideoTimerSettingPopup) this.popup;
		popup.setVideoTime(videoTime);
	}

	@Override
	public void onTimeSet(int time) {
		hidePopup(true);
		if (listener != null) {
			listener.onTimeSet(time);
		}

	}

	public void setOnVideoTimerSettingChangeListener(VideoTimerSettingPopup.OnVideoTimerSettingChangeListener listener) {
		this.listener = listener;
	}
}
