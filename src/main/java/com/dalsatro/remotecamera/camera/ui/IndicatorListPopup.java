/*
 * Popup list for one icon-list setting: each row shows that value's icon and, unless icon-only,
 * its label. The row for the stored value is marked checked. A tapped position is passed back
 * unchanged, and it matches the setting's value and icon positions after filtering.
 */
package com.dalsatro.remotecamera.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsatro.remotecamera.R;
import com.dalsatro.remotecamera.camera.setting.IconListPreference;

/** The list of an indicator's values, each with its icon and, unless icons only, its label. */
public class IndicatorListPopup extends AbstractSettingPopup implements AdapterView.OnItemClickListener {
    private IconListPreference preference;
    private boolean iconOnly;
    private OnValueSelectedListener listener;

    public IndicatorListPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPreference(IconListPreference preference, boolean iconOnly, OnValueSelectedListener listener) {
        this.preference = preference;
        this.iconOnly = iconOnly;
        this.listener = listener;
        if (title != null) {
            // The title view may be absent from the popup's layout, hence the null check.
            title.setText(preference.getTitle());
        }
        ListView list = (ListView) settingList;
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // The setting's arrays are read on each call rather than copied, so the count and
                // items follow the arrays the setting holds now.
                return IndicatorListPopup.this.preference.getEntries().length;
            }

            @Override
            public Object getItem(int position) {
                return IndicatorListPopup.this.preference.getEntries()[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                if (view == null) {
                    // Rows are reused when the list offers a view; each is reset fully below, so
                    // no old label or icon stays.
                    view = LayoutInflater.from(getContext()).inflate(R.layout.option_list_item, parent, false);
                }
                TextView text = (TextView) view.findViewById(R.id.textView);
                // In icon-only mode the label is set to an empty string rather than hidden.
                text.setText(IndicatorListPopup.this.iconOnly ? "" : getItem(position).toString());
                ((ImageView) view.findViewById(R.id.iconView))
                        .setImageResource(IndicatorListPopup.this.preference.getIconId(position));
                return view;
            }
        });
        list.setOnItemClickListener(this);
        reset();
    }

    @Override
    public void reset() {
        if (preference != null) {
            ((ListView) settingList).setItemChecked(preference.findIndexOfValue(preference.getValue()), true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Requires setPreference to have run first, since it is what sets the listener.
        listener.onValueSelected(position);
    }

    public interface OnValueSelectedListener {
        void onValueSelected(int index);
    }
}
