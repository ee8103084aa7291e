/*
 * Popup with one time picker and two buttons that reports a time to its listener: set sends the
 * picker's time, and clear resets the picker and sends 0.
 */
package com.dalsatro.remotecamera.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.dalsatro.remotecamera.R;

/**
 * 録画時間のセッティングポップアップ
 */
public class VideoTimerSettingPopup extends AbstractSettingPopup implements View.OnClickListener {

	private HmsPicker timePicker;
	private Button setButton;
	private Button clearButton;

	private OnVideoTimerSettingChangeListener listener;

	public VideoTimerSettingPopup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void reset() {
	}

	@Override
	public void onClick(View v) {
		int time;
		// Any view other than the set button is treated as clear. The listener is called without a
		// null check, so one must be registered before any click.
		if (v == setButton) {
			time = timePicker.getTime();
		} else {
			time = 0;
			timePicker.setTime(0L);
		}
		listener.onTimeSet(time);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		timePicker = (HmsPicker) findViewById(R.id.hsmPicker);
		setButton = (Button) findViewById(R.id.setButton);
		clearButton = (Button) findViewById(R.id.clearButton);

		setButton.setOnClickListener(this);
		clearButton.setOnClickListener(this);

	}

	public void setOnVideoTimerSettingChangeListener(OnVideoTimerSettingChangeListener listener) {
		this.listener = listener;
	}

	public void setVideoTime(int videoTime) {
		this.timePicker.setTime(videoTime);
	}

	public interface OnVideoTimerSettingChangeListener {

		public void onTimeSet(int time);

	}
}
