/*
 * Headset and Bluetooth shutter source. start takes audio focus on the music stream, routes output
 * to the speaker, registers a receiver for wired-plug and Bluetooth broadcasts, marks itself
 * running and reports the current Bluetooth state. The receiver turns each broadcast into
 * HeadsetCallback events: plugged or unplugged, and Bluetooth code 0 for off, 1 for enabled and 2
 * for connected. release gives up focus and unregisters the receiver; stop only clears running.
 */
package com.dalsatro.remotecamera.camera.shutter;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.dalsatro.remotecamera.b.AppLog;

public class HeadsetShutter extends CameraProvider implements AudioManager.OnAudioFocusChangeListener {

    private HeadsetCallback callback;
    private HeadsetReceiver receiver = new HeadsetReceiver();
    /**
     * This tracks whether the receiver is registered, so unregisterReceiver, which throws for a
     * receiver that is not registered, is called only after a registration.
     */
    private boolean registered;

    protected HeadsetShutter(Context context) {
        super(context);
    }

    private boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    private void registerHeadsetReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        // Unregistering first means repeated start calls keep exactly one registration.
        unregisterHeadsetReceiver();
        this.context.registerReceiver(this.receiver, filter);
        registered = true;
    }

    private void unregisterHeadsetReceiver() {
        if (registered) {
            this.context.unregisterReceiver(this.receiver);
            registered = false;
        }
    }

    /**
     * Requests permanent focus on the music stream and routes output to the speaker.
     */
    private void acquireAudioFocus() {
        AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        audioManager.setSpeakerphoneOn(true);
    }

    private void releaseAudioFocus() {
        AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        AppLog.info("RemoteShutter", "onAudioFocusChange:" + focusChange);
    }

    /**
     * This overloads rather than overrides the inherited setListener, so it sets the
     * HeadsetCallback and leaves the ShutterListener untouched.
     */
    public void setListener(HeadsetCallback callback) {
        this.callback = callback;
    }

    @Override
    public void start(boolean inContinuousMode) {
        acquireAudioFocus();
        registerHeadsetReceiver();
        // running is set to true whatever inContinuousMode is.
        this.running = true;
        if (this.callback != null) {
            // 1 when Bluetooth is enabled and 0 when it is not, matching the codes HeadsetReceiver
            // sends.
            this.callback.onBluetoothState(isBluetoothEnabled() ? 1 : 0);
        }
    }

    @Override
    public boolean isActive() {
        return running;
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public void release() {
        releaseAudioFocus();
        unregisterHeadsetReceiver();
    }

    public interface HeadsetCallback {
        void onBluetoothState(int status);

        void onHeadsetPlugged(boolean isPlugged);
    }

    /**
     * The receiver reads callback at broadcast time, so a callback set after start still receives
     * events.
     */
    public class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AppLog.info("RemoteShutter", "HeadsetBroadcastReceiver onReceive action:" + action);
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                // Any non-zero "state" counts as plugged, and a missing extra reads as unplugged.
                boolean isPlugged = intent.getIntExtra("state", 0) != 0;

                if (callback != null) {
                    callback.onHeadsetPlugged(isPlugged);
                }
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra reads as Bluetooth off.
                int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                if (callback != null) {
                    // STATE_TURNING_ON and any other state produce no callback.
                    switch (bluetoothState) {
                        case BluetoothAdapter.STATE_OFF:
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            callback.onBluetoothState(0);
                            break;
                        case BluetoothAdapter.STATE_ON:
                            callback.onBluetoothState(1);
                            break;
                    }

                }
            } else if (action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
                // A connected headset shows as state 2; a disconnect falls back to enabled.
                int connection = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE,
                        BluetoothAdapter.STATE_DISCONNECTED);
                if (callback != null) {
                    // Connecting and disconnecting states also report 1, because only
                    // STATE_CONNECTED maps to 2.
                    callback.onBluetoothState(connection == BluetoothAdapter.STATE_CONNECTED ? 2 : 1);
                }
            }
        }
    }
}
