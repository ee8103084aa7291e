/*
 * A popup holding two HmsPicker views, one for a total duration and one for an interval, plus a
 * set button. The views are looked up and wired once inflation finishes. setTimes loads values
 * into the pickers. Pressing set reads both pickers at that moment and passes them, duration
 * first, to the registered listener.
 */
package com.dalsatro.remotecamera.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.dalsatro.remotecamera.R;

public class IntervalSettingPopup extends AbstractSettingPopup implements View.OnClickListener {

    private HmsPicker durationPicker;
    private HmsPicker intervalPicker;
    private Button setButton;
    private OnIntervalSettingChangeListener changeListener;

    public IntervalSettingPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Left empty, so reset() calls from the owning button leave this view as it is.
     */
    @Override
    public void reset() {
    }

    /**
     * The pickers are found in onFinishInflate, so this must not be called before inflation
     * finishes.
     */
    public void setTimes(int duration, int interval) {
        durationPicker.setTime(duration);
        intervalPicker.setTime(interval);
    }

    @Override
    public void onClick(View v) {
        // The values are read when the button is clicked, so edits made after the last setTimes
        // are included.
        int duration = durationPicker.getTime();
        int interval = intervalPicker.getTime();
        if (changeListener != null) {
            changeListener.onIntervalSet(duration, interval);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        durationPicker = (HmsPicker) findViewById(R.id.durationTimePicker);
        intervalPicker = (HmsPicker) findViewById(R.id.intervalTimePicker);
        setButton = (Button) findViewById(R.id.setButton);

        // Only the interval picker is given these field flags; the duration picker keeps its own
        // setup.
        intervalPicker.setFields(false, true, true);
        setButton.setOnClickListener(this);
    }

    public void setOnIntervalSettingChangeListener(OnIntervalSettingChangeListener listener) {
        changeListener = listener;
    }

    /**
     * Receives the confirmed pair in the order duration, then interval.
     */
    public interface OnIntervalSettingChangeListener {
        public void onIntervalSet(int duration, int interval);
    }

}
