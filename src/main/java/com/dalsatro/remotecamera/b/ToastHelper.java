/*
 * Reuses one static Toast so new text replaces the old message instead of stacking toasts. The
 * first call creates it with that call's duration and styles its text; later calls only swap the
 * text and ignore their duration. The Toast is returned without show being called.
 */
package com.dalsatro.remotecamera.b;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

public class ToastHelper {
	private static Toast toast = null;

	public static Toast showToast(Context context, int resId, int duration) {
		return showToast(context, context.getString(resId), duration);
	}

	public static Toast showToast(Context context, String text, int duration) {
		if (toast != null) {
			toast.setText(text);
		} else {
			// The application context keeps a finished activity out of the shared toast.
			toast = Toast.makeText(context.getApplicationContext(), text, duration);
			try {
                // Relies on the default toast view being a ViewGroup whose first child is the
                // TextView; any other layout throws here and the toast keeps its default look.
                TextView v = (TextView) ((ViewGroup)toast.getView()).getChildAt(0);
                v.setTextAppearance(context, android.R.style.TextAppearance_Holo_Medium);
                v.setTextColor(0xffffffff);
            } catch(Exception e) {
                e.printStackTrace();
			}
		}
		return toast;
	}
}
