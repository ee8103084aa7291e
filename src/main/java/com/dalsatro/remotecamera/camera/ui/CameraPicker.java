/*
 * Image button that steps a camera list preference to its next value on each click and then tells
 * the value-change listener.
 */
package com.dalsatro.remotecamera.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.dalsatro.remotecamera.camera.setting.CameraListPreference;
import com.dalsatro.remotecamera.camera.setting.CameraPreference;

public class CameraPicker extends RotateImageView implements View.OnClickListener {
    private CameraListPreference preference;
    private CharSequence entryValues[];
    private CameraPreference.ValueChangeListener listener;

    public CameraPicker(Context context) {
        super(context);
    }

    public CameraPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bind(CameraListPreference pref, CameraPreference.ValueChangeListener l) {
        listener = l;
        preference = pref;
        entryValues = pref.getEntryValues();
        // A preference without entry values hides the picker and leaves no click listener
        // installed.
        if (entryValues == null) {
            this.setVisibility(View.GONE);
        } else {
            this.setOnClickListener(this);
            this.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (entryValues != null) {
            // Steps to the next index with wrap-around: with three values, index 2 becomes (2 + 1)
            // % 3 = 0.
            int idx = (preference.findIndexOfValue(preference.getValue()) + 1)
                    % preference.getEntryValues().length;
            preference.setValue((String) entryValues[idx]);
            if (listener != null) {
                listener.onValueChanged();
            }
        }
    }

    /**
     * Replaces the listener that bind stored.
     */
    public void setListener(CameraPreference.ValueChangeListener listener) {
        this.listener = listener;
    }
}
