/*
 * Pins a white-text label on the popup background to the centre of the activity's content view,
 * where it stays until cancel removes it; setText changes the text in place, whether it is shown
 * or not.
 */
package com.dalsatro.remotecamera.camera;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalsatro.remotecamera.R;

/** A notice that stays on the camera screen until it is cancelled. */
public class OnScreenNotice {
	private final ViewGroup content;
	private final TextView view;

	private OnScreenNotice(Activity activity, String text) {
		content = (ViewGroup) activity.findViewById(android.R.id.content);
		view = new TextView(activity);
		view.setText(text);
		view.setTextColor(0xffffffff);
		view.setBackgroundResource(R.color.popup_background);
		view.setPadding(24, 12, 24, 12);
	}

	public static OnScreenNotice makeText(Activity activity, String text) {
		return new OnScreenNotice(activity, text);
	}

	public void setText(String text) {
		view.setText(text);
	}

	public void show() {
		// A view that has a parent cannot be added again, so a second show leaves the notice where
		// it is.
		if (view.getParent() == null) {
			content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		}
	}

	public void cancel() {
		content.removeView(view);
	}
}
