/*
 * ImageView whose alpha follows its enabled state: 1.0 when enabled and 0.4 when disabled, unless
 * fading is turned off.
 */
package com.dalsatro.remotecamera.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Disable状態を半透過表示にするImageView
 */
public class TwoStateImageView extends ImageView {

	private boolean fadeWhenDisabled = true;

	public TwoStateImageView(Context context) {
		this(context, null);
	}

	public TwoStateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setFadeWhenDisabled(boolean enable) {
		this.fadeWhenDisabled = enable;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// With fading off, whatever alpha was last set stays.
		if (fadeWhenDisabled) {
			if (enabled) {
				this.setAlpha(1.0f);
			} else {
				this.setAlpha(0.4f);
			}
		}
	}

}
