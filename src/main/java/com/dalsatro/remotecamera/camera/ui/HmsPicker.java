/*
 * Picks a duration with three number wheels for hours, minutes and seconds, laid out left to
 * right. Times go in and out as milliseconds, and each wheel change is forwarded to one listener.
 */
package com.dalsatro.remotecamera.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/** A time picker of hours, minutes and seconds; times are in milliseconds. */
public class HmsPicker extends LinearLayout implements NumberPicker.OnValueChangeListener {
    private final NumberPicker hours;
    private final NumberPicker minutes;
    private final NumberPicker seconds;
    private HmsPickerTimeChangeListener listener;

    public HmsPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // Hours run 0 to 23, so the longest time is 23:59:59, or 86,399,000 ms, which fits in an
        // int.
        hours = addField(context, 23);
        minutes = addField(context, 59);
        seconds = addField(context, 59);
    }

    private NumberPicker addField(Context context, int max) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(max);
        // Pads each wheel to two digits, for example 5 shows as "05".
        picker.setFormatter(value -> String.format("%02d", value));
        picker.setOnValueChangedListener(this);
        addView(picker);
        return picker;
    }

    /** Shows or hides the hours, minutes and seconds fields. */
    public void setFields(boolean showHours, boolean showMinutes, boolean showSeconds) {
        // A hidden field keeps its value and still counts in getTime.
        hours.setVisibility(showHours ? VISIBLE : GONE);
        minutes.setVisibility(showMinutes ? VISIBLE : GONE);
        seconds.setVisibility(showSeconds ? VISIBLE : GONE);
    }

    public void setTime(long timeMs) {
        // Milliseconds are truncated to whole seconds. For example, 3,725,000 ms gives 3725 s,
        // which is 1 h 2 m 5 s. Hours are capped at the wheel's maximum, so 90,000 s shows
        // 23:00:00.
        long total = timeMs / 1000;
        hours.setValue((int) Math.min(total / 3600, hours.getMaxValue()));
        minutes.setValue((int) (total / 60 % 60));
        seconds.setValue((int) (total % 60));
    }

    public int getTime() {
        // Rebuilds milliseconds from the wheels: 1 h 2 m 5 s gives (62*60+5)*1000 = 3,725,000.
        return ((hours.getValue() * 60 + minutes.getValue()) * 60 + seconds.getValue()) * 1000;
    }

    public void setOnHsmTimeChangeListener(HmsPickerTimeChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        if (listener != null) {
            // Passes the changed wheel's old and new values, not the total time; use getTime for
            // the total.
            listener.onTimeChanged(this, oldVal, newVal);
        }
    }

    public interface HmsPickerTimeChangeListener {
        void onTimeChanged(HmsPicker picker, int oldValue, int newValue);
    }
}
