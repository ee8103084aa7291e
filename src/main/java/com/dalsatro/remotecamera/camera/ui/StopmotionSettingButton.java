/*
 * Indicator button that owns a StopmotionSettingPopup. configure stores the frame values and the
 * target container, inflates the popup into that container on the first call only, and pushes the
 * values into it with this button as the popup's listener. A confirmed value hides the popup and
 * is passed on to the outer listener.
 */
package com.dalsatro.remotecamera.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.dalsatro.remotecamera.R;

public class StopmotionSettingButton extends AbstractIndicatorButton implements
		StopmotionSettingPopup.ValueListener {
	ViewGroup container;
	private int frameRate, frameCount;
	private StopmotionSettingPopup.ValueListener listener;

	public StopmotionSettingButton(final Context context,
			final AttributeSet attrs) {
		super(context, attrs);
	}

	public void configure(final ViewGroup container, final int frameRate,
			final int frameCount, final StopmotionSettingPopup.ValueListener listener) {
		this.container = container;
		this.frameRate = frameRate;
		this.frameCount = frameCount;
		this.listener = listener;
		// container must be set before createPopup runs, since the popup is added to it.
		if (popup == null) {
			createPopup();
		}
		updatePopup();
	}

	@Override
	protected void createPopup() {
		final LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final StopmotionSettingPopup result = (StopmotionSettingPopup) inflater
				.inflate(R.layout.stopmotion_setting_popup, container, false);
		container.addView(result);
		popup = result;
		popup.reset();
	}

	/**
	 * Passes the frame count and frame rate into the popup.
	 */
	@Override
	public void updatePopup() {
		final StopmotionSettingPopup popup = (StopmotionSettingPopup) this.popup;
		popup.configure(frameCount, frameRate, this);
	}

	@Override
	public void onValueConfirmed(final int newFrameCount) {
		// Hides first, then forwards; with no listener set the popup is only hidden.
		hidePopup(true);
		if (listener != null) {
			listener.onValueConfirmed(newFrameCount);
		}
	}
}
