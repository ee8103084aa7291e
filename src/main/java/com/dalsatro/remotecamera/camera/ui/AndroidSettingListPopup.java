/*
 * Dialog popup listing shortcuts to system settings; a tap opens the matching settings screen and
 * then hides the popup with notification.
 */
package com.dalsatro.remotecamera.camera.ui;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dalsatro.remotecamera.R;

public class AndroidSettingListPopup extends DialogPopup implements
        AdapterView.OnItemClickListener {

    private ListView listView;

    public AndroidSettingListPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void openBluetoothSettings(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // Targets the Settings app's Bluetooth activity by explicit class name; the NEW_TASK flag
        // lets the start work when the context is not an Activity.
        intent.setClassName("com.android.settings",
                "com.android.settings.Settings$BluetoothSettingsActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Item labels come from the setting_list string array, and their order decides the action
        // chosen in onItemClick.
        String[] strings = context.getResources().getStringArray(R.array.setting_list);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, strings);
        listView = (ListView) findViewById(R.id.settingList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 opens airplane mode settings; any other position opens Bluetooth settings.
        if (position == 0) {
            final Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            openBluetoothSettings(context);
        }
        hideWithNotify();
    }
}
