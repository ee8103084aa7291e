/*
 * A button that opens an interval popup for a duration and an interval time. Callers use show() to
 * pass the current times and a listener. The popup is inflated into the frame_layout view on the
 * first show only, and each show then loads the stored times into it. When the popup reports a
 * confirmed setting, the button hides the popup and forwards both values to the caller's listener.
 */
package com.dalsatro.remotecamera.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.dalsatro.remotecamera.R;

public class IntervalSettingButton extends AbstractIndicatorButton implements IntervalSettingPopup.OnIntervalSettingChangeListener {

    private long duration;
    private long interval;
    /**
     * Replaced on every show(), so only the latest caller hears the result.
     */
    private IntervalSettingPopup.OnIntervalSettingChangeListener changeListener;

    public IntervalSettingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void show(long interval, long duration, IntervalSettingPopup.OnIntervalSettingChangeListener listener) {
        changeListener = listener;
        this.interval = interval;
        this.duration = duration;
        // The popup is created on the first show only; updatePopup() then loads the stored times
        // into it.
        if (popup == null) {
            createPopup();
        }
        updatePopup();
    }

    @Override
    protected void createPopup() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The popup is placed in the view with id frame_layout found from this button's root view,
        // so the button must be attached to a hierarchy containing that id.
        ViewGroup root = (ViewGroup) getRootView().findViewById(R.id.frame_layout);
        // Passing root gives the popup matching layout params, and attachToRoot false lets it be
        // added explicitly on the next lines.
        IntervalSettingPopup intervalSettingPopup = (IntervalSettingPopup) inflater.inflate(R.layout.interval_setting_popup, root, false);
        intervalSettingPopup.setOnIntervalSettingChangeListener(this);
        root.addView(intervalSettingPopup);
        popup = intervalSettingPopup;
        popup.reset();
    }

    @Override
    public void updatePopup() {
        IntervalSettingPopup intervalSettingPopup = (IntervalSettingPopup) popup;
        // The long times are narrowed to int and passed duration first, matching the order of
        // setTimes.
        intervalSettingPopup.setTimes((int) duration, (int) interval);
    }

    @Override
    public void onIntervalSet(int duration, int interval) {
        // The popup is hidden before the caller hears the values, so a listener that reopens it
        // starts from a hidden state.
        hidePopup(true);
        if (changeListener != null) {
            changeListener.onIntervalSet(duration, interval);
        }
    }

}
