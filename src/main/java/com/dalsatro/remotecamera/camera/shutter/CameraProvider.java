/*
 * Base for shutter sources, with one static current instance. ShutterFactory.create replaces that
 * instance according to a type code, getInstance returns it, and clearInstance drops it along with
 * its listener. Subclasses deliver a trigger to the ShutterListener through notifyListener.
 */
package com.dalsatro.remotecamera.camera.shutter;

import android.content.Context;

public abstract class CameraProvider {

    private static CameraProvider instance;
    protected Context context;
    protected boolean running;
    private ShutterListener listener;

    protected CameraProvider(Context context) {
        this.context = context;
    }

    public static CameraProvider getInstance() {
        return instance;
    }

    public static void clearInstance() {
        if (instance != null) {
            // The listener is cleared first, so any remaining reference to the old provider no
            // longer reaches it.
            instance.listener = null;
            instance = null;
        }
    }

    public void setListener(ShutterListener l) {
        this.listener = l;
    }

    public abstract void start(boolean inContinuousMode);

    public abstract boolean isActive();

    public abstract void stop();

    public void setRunning(boolean running) {
        this.running = running;
    }

    public abstract void release();

    public boolean isRunning() {
        return running;
    }

    public void notifyListener() {
        if (listener != null) {
            listener.onTriggered();
        }
    }

    public static class ShutterFactory {
        public static CameraProvider create(Context context, String type) {
            // The instance is reset first, so a type other than "1" or "2" leaves getInstance
            // returning null, and create also returns null.
            instance = null;
            if ("1".equals(type)) {
                instance = new HeadsetShutter(context);
            } else if ("2".equals(type)) {
                instance = new AudioShutter(context);
            }
            return instance;
        }
    }

    public interface ShutterListener {
        void onTriggered();
    }
}
