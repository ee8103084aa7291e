package com.dalsatro.remotecamera.camera.shutter;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.dalsatro.remotecamera.b.AppLog;

/**
 * Headset shutter: listens for wired-headset plugging and Bluetooth adapter state, and holds audio
 * focus while started. Callers get these events through HeadsetCallback, separate from the
 * ShutterListener set on the base class.
 */
public class HeadsetShutter extends CameraProvider implements android.media.AudioManager.OnAudioFocusChangeListener {

    private HeadsetCallback callback;
    private HeadsetReceiver receiver = new HeadsetReceiver();
    private boolean registered;

    protected HeadsetShutter(Context paramContext) {
        super(paramContext);
    }

    private boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    private void registerHeadsetReceiver() {
        IntentFilter localIntentFilter = new IntentFilter("android.intent.action.HEADSET_PLUG");
        localIntentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        localIntentFilter.addAction("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED");
        unregisterHeadsetReceiver();
        this.context.registerReceiver(this.receiver, localIntentFilter);
        registered = true;
    }

    private void unregisterHeadsetReceiver() {
        if (registered) {
            this.context.unregisterReceiver(this.receiver);
            registered = false;
        }
    }

    /**
     * Requests permanent focus on the music stream (3 = STREAM_MUSIC, 1 = AUDIOFOCUS_GAIN) and
     * routes output to the speaker.
     */
    private void acquireAudioFocus() {
        IntentFilter localIntentFilter = new IntentFilter("android.intent.action.MEDIA_BUTTON");
        // 动作意图是android.intent.action.MEDIA_BUTTON主要用于当用户按下多媒体按钮时，告知应用程序多媒体按钮事件以及相关信息,
        localIntentFilter.setPriority(1000);
        AudioManager localAudioManager = (AudioManager) this.context.getSystemService("audio");
        localAudioManager.requestAudioFocus(this, 3, 1);
        localAudioManager.setSpeakerphoneOn(true);
    }

    /**
     * Undoes acquireAudioFocus: speaker off, mode back to normal, focus abandoned.
     */
    private void releaseAudioFocus() {
        AudioManager localAudioManager = (AudioManager) this.context.getSystemService("audio");
        localAudioManager.setSpeakerphoneOn(false);
        localAudioManager.setMode(AudioManager.MODE_NORMAL);
        localAudioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int paramInt) {
        AppLog.info("RemoteShutter", "onAudioFocusChange:" + paramInt);
    }

    public void setListener(HeadsetCallback paramHeadsetCallback) {
        this.callback = paramHeadsetCallback;
    }

    @Override
    public void start(boolean inContinuousMode) {
        // The callback receives 1 when Bluetooth is enabled and 0 when it is not, matching the
        // codes HeadsetReceiver sends.
        int state = 1;
        // The inContinuousMode flag is ignored here; start always acquires focus, registers the
        // receiver and sets running.
        acquireAudioFocus();
        registerHeadsetReceiver();
        this.running = true;
        if (this.callback != null) {
            boolean enabled = isBluetoothEnabled();
            this.callback.onBluetoothState(enabled ? state : 0);
        }
    }

    @Override
    public boolean isActive() {
        return running;
    }

    @Override
    public void stop() {
        // Only clears the flag; focus and the receiver stay held until release.
        running = false;
    }

    @Override
    public void release() {
        releaseAudioFocus();
        unregisterHeadsetReceiver();
    }

    public static abstract interface HeadsetCallback {
        abstract void onBluetoothState(int status);

        abstract void onHeadsetPlugged(boolean isPlugged);
    }

    public class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isPlugged = true;
            String action = intent.getAction();
            AppLog.info("RemoteShutter", "HeadsetBroadcastReceiver onReceive action:" + action);
            if (action.equals("android.intent.action.HEADSET_PLUG")) {
                // The extra is 0 when unplugged and nonzero when plugged; a missing extra reads as
                // unplugged.
                int pluggedState = intent.getIntExtra("state", 0);
                if (pluggedState != 0) {
                    isPlugged = true;
                } else {
                    isPlugged = false;
                }

                if (callback != null) {
                    callback.onHeadsetPlugged(isPlugged);
                }
            } else if (action.equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
                // The default of 10 is STATE_OFF, so a missing extra reads as Bluetooth off.
                int bulState = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", 10);
                if (callback != null) {
                    // TURNING_ON and any other state send no callback; the last reported state
                    // stays in effect.
                    switch (bulState) {
                        case BluetoothAdapter.STATE_OFF: // 10;
                        case BluetoothAdapter.STATE_TURNING_OFF: // 13;

                            callback.onBluetoothState(0);
                            break;
                        case BluetoothAdapter.STATE_ON: // 12;
                            callback.onBluetoothState(1);
                            break;
                    }

                }
            } else if (action.equals("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED")) {
                // A connected headset shows as state 2; a disconnect falls back to enabled.
                int connection = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE,
                        BluetoothAdapter.STATE_DISCONNECTED);
                if (callback != null) {
                    callback.onBluetoothState(connection == BluetoothAdapter.STATE_CONNECTED ? 2 : 1);
                }
            }
        }
    }
}
