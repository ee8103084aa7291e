package com.dalsatro.remotecamera.camera.ui;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

/**
 * Shared registry that hides every other registered control when one reports activation, then
 * forwards the change to one ChangeListener.
 */
public class ControlCallbacks {

    /**
     * An interface for getting notifications when a control is activated or
     * deactivated.
     */
    public interface ChangeListener {

        /**
         * Called when a control reports a change of its activation.
         *
         * @param control   The control that changed, or null.
         * @param activated True if the control is now activated.
         */
        void onActivationChanged(View control, boolean activated);
    }

    public interface Hideable {
        void hide();
    }

    private static ControlCallbacks instance = null;

    private ArrayList<Hideable> listeners = new ArrayList<Hideable>();
    private ChangeListener listener;
    boolean active = false;

    private ControlCallbacks() {}

    /**
     * Get the shared instance of the ControlCallbacks, creating it if needed.
     */
    public static ControlCallbacks getInstance(Context context) {
        // The context is not used; the first call creates the instance.
        if (instance == null) {
            instance = new ControlCallbacks();
        }
        return instance;
    }

    /**
     * Drops all listeners. The next getInstance returns a fresh, empty instance.
     */
    public static void release() {
        if (instance == null) return;
        instance.listener = null;
        instance.listeners.clear();
        instance = null;
    }

    public void hideAll() {
        // A null control matches no Hideable, so every registered one is hidden.
        notifyActivated(null, false);
    }

    public void notifyActivated(View control, boolean activated) {
        active = activated;
        for (Hideable hideable : listeners) {
            // Every registered Hideable must be a View or this cast throws. The control itself is
            // left alone, even on deactivation.
            if ((View) hideable != control) {
                hideable.hide();
            }
        }
        if (listener != null) {
            listener.onActivationChanged(control, activated);
        }
    }

    public void addListener(Hideable listener) {
        // Duplicates are kept, so a listener added twice is hidden twice.
        listeners.add(listener);
    }

    /**
     * Sets the given ChangeListener as the current listener of this
     * ControlCallbacks.
     *
     * @param listener ChangeListener to register on this ControlCallbacks.
     */
    public void setListener(ChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Returns whether the last reported change activated a control.
     */
    public boolean isActive() {
        return active;
    }
}
