/*
 * Shows the state of a wired and a Bluetooth headset remote as two icons and offers a setting
 * button. HeadsetShutter callbacks drive the icons: a plugged wired headset turns its icon white,
 * and the Bluetooth state picks a gray ready icon, a white ready icon or a white connected icon.
 * Clicks on the setting button go to the RemoteControlListener.
 */
package com.dalsatro.remotecamera.camera.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalsatro.remotecamera.R;
import com.dalsatro.remotecamera.camera.shutter.HeadsetShutter;

public class HeadsetRemoteControlButton extends LinearLayout implements
        View.OnClickListener, HeadsetShutter.HeadsetCallback {

    private ImageView wiredStateView;
    private ImageView bluetoothStateView;
    private ImageButton settingButton;
    private boolean capturing;
    private RemoteControlListener listener;

    public HeadsetRemoteControlButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(
                R.layout.headset_remote_control_button, this);
        bindViews();
    }

    private void bindViews() {
        settingButton = (ImageButton) findViewById(R.id.settingButton);
        wiredStateView = (ImageView) findViewById(R.id.wiredStateView);
        bluetoothStateView = (ImageView) findViewById(R.id.bluetoothStateView);
        wiredStateView.setImageResource(R.drawable.remote_state_wire_connected);
        bluetoothStateView.setImageResource(R.drawable.remote_state_bt_ready);

        // The wired icon starts gray until onHeadsetPlugged reports a plug.
        updateWiredState(false);
        settingButton.setOnClickListener(this);
    }

    @Override
    public void onBluetoothState(int state) {
        updateBluetoothState(state);
    }

    @Override
    public void onHeadsetPlugged(boolean plugged) {
        updateWiredState(plugged);
    }

    public void updateBluetoothState(int state) {
        // State 0 shows gray ready, 1 white ready, and any other value the connected icon.
        if (state == 0) {
            bluetoothStateView.setImageResource(R.drawable.remote_state_bt_ready);
            bluetoothStateView.setColorFilter(Color.GRAY);
        } else if (state == 1) {
            bluetoothStateView.setImageResource(R.drawable.remote_state_bt_ready);
            bluetoothStateView.setColorFilter(Color.WHITE);
        } else {
            bluetoothStateView.setImageResource(R.drawable.remote_state_bt_connected);
            bluetoothStateView.setColorFilter(Color.WHITE);
        }

    }

    public void updateWiredState(boolean plugged) {
        int color = plugged ? Color.WHITE : Color.GRAY;
        wiredStateView.setColorFilter(color);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            if (v == settingButton) {
                listener.onSettingClicked(settingButton);
            }
        }
    }

    /**
     * Overloads View.setBackgroundDrawable with a resource id and applies it to both state icons,
     * not to this layout.
     */
    public void setBackgroundDrawable(int resid) {
        wiredStateView.setBackgroundResource(resid);
        bluetoothStateView.setBackgroundResource(resid);
    }

    public void setHeadsetRemoteControlButtonListener(RemoteControlListener listener) {
        this.listener = listener;
    }

    public void setIsCapturing(boolean capturing) {
        this.capturing = capturing;
    }

    public void setSettingButtonEnabled(boolean enabled) {
        // INVISIBLE rather than GONE keeps the button's space, so the icons do not shift.
        settingButton.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }

    public interface RemoteControlListener {
        void onSettingClicked(View v);
    }
}
