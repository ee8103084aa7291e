/*
 * Shows the icon of an icon-list setting's current value and opens a popup listing that setting's
 * values. A choice from the popup is stored in the setting, the icon is refreshed, the popup is
 * hidden and the listener is told. Replacing the setting discards any popup built for the old one.
 */
package com.dalsatro.remotecamera.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.dalsatro.remotecamera.R;
import com.dalsatro.remotecamera.camera.setting.IconListPreference;

/**
 * On-screen indicator of a list setting: it shows the icon of the current value and opens a list of
 * the values; a choice is stored and reported to the listener.
 */
public class IndicatorButton extends AbstractIndicatorButton implements
        IndicatorListPopup.OnValueSelectedListener {
    protected IconListPreference preference;
    /**
     * When not null, its icon is shown in place of the stored value's.
     */
    protected String overrideValue;
    private boolean iconOnly;
    private OnSettingChangedListener listener;

    public IndicatorButton(Context context) {
        super(context);
    }

    public IndicatorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPreferece(IconListPreference pref) {
        preference = pref;
        // The old popup's list belongs to the old setting, so it is detached and rebuilt on next
        // open.
        if (popup != null) {
            ((ViewGroup) popup.getParent()).removeView(popup);
            popup = null;
        }
        updatePopup();
    }

    public void setIconOnly(boolean iconOnly) {
        this.iconOnly = iconOnly;
    }

    public void setOnSettingChangedListener(OnSettingChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void createPopup() {
        ViewGroup root = (ViewGroup) getRootView().findViewById(R.id.frame_layout);
        IndicatorListPopup listPopup = (IndicatorListPopup) LayoutInflater.from(getContext())
                .inflate(R.layout.indicator_list_popup, root, false);
        listPopup.setPreference(preference, iconOnly, this);
        root.addView(listPopup);
        popup = listPopup;
    }

    @Override
    public void updatePopup() {
        // A setting that the camera does not support has no preference: its indicator is hidden.
        if (preference == null) {
            setVisibility(GONE);
            return;
        }
        String value = overrideValue != null ? overrideValue : preference.getValue();
        // A value with no match gives index -1, which shows the single icon.
        setImageResource(preference.getIconId(preference.findIndexOfValue(value)));
        super.updatePopup();
    }

    @Override
    public void onValueSelected(int index) {
        // The index is a position in the popup list, which matches the filtered value array, so it
        // maps straight to a value.
        preference.setValue(preference.getEntryValues()[index].toString());
        updatePopup();
        hidePopup(true);
        // The listener is called after the value is stored, so it reads the new value.
        if (listener != null) {
            listener.onIndicatorButtonChanged(this);
        }
    }

    public interface OnSettingChangedListener {
        void onIndicatorButtonChanged(IndicatorButton button);
    }
}
