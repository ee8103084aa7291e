/*
 * Shared trigger logic for level-based shutters. Subclasses feed decibel readings into onLevel
 * from a worker thread. Each reading is kept in a window of the last 100 for display. A reading
 * within thresholdDb of 0 dB fires the shutter, but only while running and at least 3 s after the
 * previous trigger. Level updates and shutter notifications are posted through a Handler to the
 * thread that created the controller.
 */
package com.dalsatro.remotecamera.camera.shutter;

import android.content.Context;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.dalsatro.remotecamera.R;
import com.dalsatro.remotecamera.b.AppLog;

import java.util.LinkedList;

public abstract class CameraController extends CameraProvider {
    /**
     * A no-argument Handler binds to the constructing thread's Looper, so listener callbacks run
     * on that thread.
     */
    private Handler handler = new Handler();
    private CameraListener levelListener;

    protected LinkedList<LevelSample> samples = new LinkedList<>();

    protected float peak;

    /**
     * With the default of 5, readings louder than -5 dB fire.
     */
    protected int thresholdDb = 5;
    /**
     * This starts at construction time, so nothing can fire within the first 3 s after the
     * controller is created.
     */
    private long lastTrigger = System.currentTimeMillis();
    protected boolean autoStop;

    /**
     * Field initializers run after the superclass constructor, so context is already set here.
     */
    protected Animation fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.setting_popup_grow_fade_in);


    CameraController(Context context) {
        super(context);
    }

    private boolean isOverThreshold(float decibel) {
        // With a threshold of 5, -3 dB fires because 3 < 5, while -6 dB does not.
        return (-decibel < thresholdDb);
    }

    protected void onLevel(float decibel, float rms) {
        long now = System.currentTimeMillis();
        // peak only ever rises.
        if (decibel > peak) {
            peak = decibel;
        }
        // The listen thread adds here while the UI thread may copy in notifySamples.
        synchronized (samples) {
            samples.add(new LevelSample(now, decibel));
            if (samples.size() > 100) {
                samples.remove();
            }
        }
        long currentTimeMillis = System.currentTimeMillis();
        // Nothing fires during the 3 s cooldown; the display is still updated.
        if (running && currentTimeMillis >= lastTrigger + 3000L) {
            if (isOverThreshold(decibel)) {
                AppLog.info("RemoteShutter", "isRmsDbOverBorder now:" + currentTimeMillis);
                lastTrigger = currentTimeMillis;
                triggerShutter();
            }
        }
        notifySamples();
    }

    public void setThresholdDb(int thresholdDb) {
        this.thresholdDb = thresholdDb;
    }

    public void setListener(CameraListener listener) {
        levelListener = listener;
    }

    @Override
    public void start(boolean inContinuousMode) {
        // start(false) still captures and displays levels, but onLevel never fires the shutter.
        running = inContinuousMode;
        startCapture();
    }

    public void setAutoStop(boolean autoStop) {
        this.autoStop = autoStop;
    }

    protected abstract void startCapture();

    protected void notifySamples() {
        final float[] levels;
        // Copying under the lock hands the posted runnable a fixed snapshot instead of the live
        // list.
        synchronized (samples) {
            int cnt = samples.size();
            levels = new float[cnt];
            for (int i = 0; i < cnt; i++) {
                levels[i] = samples.get(i).level;
            }
        }
        handler.post(new Runnable() {
            public void run() {
                if (levelListener != null) {
                    levelListener.onLevels(levels);
                }
            }
        });
    }

    public int getThresholdDb() {
        return thresholdDb;
    }

    protected void triggerShutter() {
        // With autoStop, capture is stopped before the notification is posted, so one shot ends
        // the session.
        if (autoStop) {
            running = false;
            stop();
        }
        handler.post(new Runnable() {
            public void run() {
                notifyListener();
            }
        });
    }

    public interface CameraListener {
        void onLevels(float[] levels);
    }

    protected class LevelSample {
        long time;
        float level;

        LevelSample(long time, float level) {
            this.time = time;
            this.level = level;
        }
    }

}
