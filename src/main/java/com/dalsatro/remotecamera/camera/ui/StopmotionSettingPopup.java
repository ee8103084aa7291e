/*
 * Popup for choosing a stop-motion frame count between 1 and 60. onFinishInflate wires the number
 * picker and the OK button, and configure, which needs that to have run, sets the frame rate
 * label, picker value and listener. Each picker change recomputes the shots-per-second text from
 * the stored frame rate, and OK hands the picker value to the listener.
 */
package com.dalsatro.remotecamera.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.dalsatro.remotecamera.R;

public class StopmotionSettingPopup extends AbstractSettingPopup implements
		View.OnClickListener, SmallNumberPicker.OnValueChangedListener {
	public interface ValueListener {
		public void onValueConfirmed(int newFrameCount);
	}

	private int frameRate;
	private SmallNumberPicker framePicker;
	private TextView shootCountText;
	private ValueListener listener;
	private String shootCountFormat, frameRateFormat;

	public StopmotionSettingPopup(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		shootCountFormat = context.getString(R.string.shoot_count_par_second);
		frameRateFormat = context.getString(R.string.frame_par_second);
	}

	/**
	 * To set a specified value on all views in the popup.
	 */
	public void configure(final int frameCount, final int frameRate,
			final ValueListener listener) {
		this.listener = listener;
		// Stored before updateShootCount below, which reads it.
		this.frameRate = frameRate;

		final TextView frameRateText = (TextView) findViewById(R.id.frame_par_second_text);
		frameRateText.setText(String.format(frameRateFormat, frameRate));

		framePicker.setValue(frameCount);
		updateShootCount(frameCount);
	}

	/**
	 * Passes the selected frame count to the listener when the ok button is
	 * clicked.
	 */
	@Override
	public void onClick(final View view) {
		if (listener != null) {
			listener.onValueConfirmed(framePicker.getValue());
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		framePicker = (SmallNumberPicker) findViewById(R.id.framePicker);
		// A minimum of 1 keeps the frame count divisor in updateShootCount non-zero.
		framePicker.setMinValue(1);
		framePicker.setMaxValue(60);
		framePicker.setOnValueChangedListener(this);

		shootCountText = (TextView) findViewById(R.id.shoot_count_par_second);

		final View confirmButton = findViewById(R.id.okButton);
		confirmButton.setOnClickListener(this);
	}

	@Override
	public void onValueChanged(final SmallNumberPicker picker,
			final int oldVal, final int newValue) {
		updateShootCount(newValue);
	}

	@Override
	public void reset() {
	}

	/**
	 * Update the capture number when the user selecting new value of frame
	 * count.
	 */
	private void updateShootCount(final int frameCount) {
		// Float division: frame rate 30 and 4 frames give 7.5, and 30 and 7 give 4.2857, shown as
		// "4.3". The format uses the default locale, so the decimal separator can be a comma.
		final float count = (float) frameRate / frameCount;
		final String countString = String.format("%.1f", count);
		shootCountText.setText(String.format(shootCountFormat, countString));
	}
}
