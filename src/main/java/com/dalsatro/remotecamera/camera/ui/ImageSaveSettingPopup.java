/*
 * Popup listing the available sizes as single-choice rows, with a switch for recording location.
 * Its state is restored from the settings store, and size taps and switch changes are reported to
 * one listener. The row position equals the index in the size list, which is how a tap is mapped
 * back to a width and height.
 */
package com.dalsatro.remotecamera.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.dalsatro.remotecamera.R;
import com.dalsatro.remotecamera.camera.CameraSizePair;
import com.dalsatro.remotecamera.camera.setting.ImageSizePreference;
import com.dalsatro.remotecamera.camera.setting.RecordLocationPreference;
import com.dalsatro.remotecamera.camera.setting.SettingPreferences;

import java.util.ArrayList;
import java.util.List;

/** The picture or video sizes to choose from and the geotag switch. */
public class ImageSaveSettingPopup extends AbstractSettingPopup implements
        AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {
    private List<CameraSizePair> sizes;
    private boolean isVideo;
    private SaveSettingListener listener;
    private CompoundButton locationSwitch;

    public ImageSaveSettingPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(List<CameraSizePair> sizes, boolean isVideo) {
        this.sizes = sizes;
        this.isVideo = isVideo;
        List<String> labels = new ArrayList<>();
        for (CameraSizePair size : sizes) {
            // Labels are built in list order, for example 1920x1080 shows as "1920x1080", so a row
            // position indexes sizes directly.
            labels.add(size.width + "x" + size.height);
        }
        ListView list = (ListView) settingList;
        list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice, labels));
        list.setOnItemClickListener(this);
        locationSwitch = (CompoundButton) findViewById(R.id.locationSwitch);
        // reset runs before the switch listener is attached, so setting the stored state does not
        // report a change.
        reset();
        locationSwitch.setOnCheckedChangeListener(this);
    }

    public void setListener(SaveSettingListener listener) {
        this.listener = listener;
    }

    @Override
    public void reset() {
        locationSwitch.setChecked(RecordLocationPreference.get(SettingPreferences.getPreferences(getContext())));
        // Only picture mode marks the stored size; in video mode no row is pre-checked.
        if (!isVideo) {
            int[] size = ImageSizePreference.getSize(SettingPreferences.getPreferences(getContext()));
            ((ListView) settingList).setItemChecked(sizes.indexOf(new CameraSizePair(size[0], size[1])), true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
            // Both picture and video taps are reported through this one callback.
            listener.onVideoQualityChanged(sizes.get(position).width, sizes.get(position).height);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        if (listener != null) {
            listener.onLocationSettingChanged(isChecked);
        }
    }

    public interface SaveSettingListener {
        void onLocationSettingChanged(boolean isEnabled);

        void onVideoQualityChanged(int width, int height);
    }
}
