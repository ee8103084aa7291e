package com.dalsatro.remotecamera.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** The on-screen shutter: pressing it reports focus, a click reports the shot. */
public class ShutterButton extends ImageView {
    /**
     * Either may be null; a null listener only silences the callbacks.
     */
    private OnShutterButtonListener listener;
    private boolean wasPressed;

    public ShutterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // An ImageView takes no touch of its own: without this a finger neither presses nor clicks.
        setClickable(true);
    }

    public void setOnShutterButtonListener(OnShutterButtonListener listener) {
        this.listener = listener;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // drawableStateChanged also runs for focus, selection and other state changes; wasPressed
        // limits the focus callback to real press and release edges.
        boolean pressed = isPressed();
        if (pressed != wasPressed) {
            wasPressed = pressed;
            if (listener != null) {
                listener.onShutterButtonFocus(pressed);
            }
        }
    }

    @Override
    public boolean performClick() {
        boolean result = super.performClick();
        // Only a visible button reports a shot. The click itself still goes through super, so a
        // click listener set elsewhere runs either way.
        if (listener != null && getVisibility() == VISIBLE) {
            listener.onShutterClicked();
        }
        return result;
    }

    public interface OnShutterButtonListener {
        void onShutterButtonFocus(boolean pressed);

        void onShutterClicked();
    }
}
