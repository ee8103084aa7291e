/*
 * Wraps NumberPicker so value changes reach a listener of its own type, which receives the picker
 * typed as SmallNumberPicker.
 */
package com.dalsatro.remotecamera.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/** A compact integer picker; setting its value does not call the listener. */
public class SmallNumberPicker extends NumberPicker {

    public SmallNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnValueChangedListener(final OnValueChangedListener listener) {
        // The cast picks the NumberPicker overload: both listener types take three arguments, so
        // without it the lambda call is ambiguous.
        setOnValueChangedListener((NumberPicker.OnValueChangeListener) (picker, oldVal, newVal) ->
                listener.onValueChanged(this, oldVal, newVal));
    }

    public interface OnValueChangedListener {
        void onValueChanged(SmallNumberPicker picker, int oldVal, int newVal);
    }
}
