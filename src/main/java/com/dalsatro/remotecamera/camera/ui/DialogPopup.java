/*
 * Rotatable popup that appears with a grow animation and disappears at once. It registers as
 * Hideable with ControlCallbacks and reports showing through notifyActivated(this, true), while
 * hiding is reported only through hideWithNotify.
 */
package com.dalsatro.remotecamera.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AnimationUtils;

import com.dalsatro.remotecamera.R;

public class DialogPopup extends RotateLayout implements
        ControlCallbacks.Hideable {

    protected Context context;

    public DialogPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        ControlCallbacks.getInstance(context).addListener(this);
    }

    /**
     * The parent is null before the popup is attached, so the redraw is skipped then.
     */
    private void invalidateParent() {
        ViewParent parent = getParent();
        if (parent != null) {
            ViewGroup group = (ViewGroup) parent;

            group.invalidate();
        }
    }

    @Override
    public void hide() {
        // This is the Hideable callback. It does not notify, so nothing is sent back into
        // ControlCallbacks.
        hide(false);
    }

    public void show(int orientation) {
        // An orientation of -1 is treated as 0.
        if (orientation == -1) {
            orientation = 0;
        }
        setVisibility(VISIBLE);
        setOrientation(orientation);
        startAnimation(AnimationUtils.loadAnimation(context,
                R.anim.setting_popup_grow_fade_in));
        ControlCallbacks.getInstance(context).notifyActivated(this, true);
        invalidateParent();
    }

    protected void hide(boolean isNeedNotifyListener) {
        setVisibility(GONE);
        ControlCallbacks controlCallbacks = ControlCallbacks
                .getInstance(context);
        if (isNeedNotifyListener) {
            controlCallbacks.notifyActivated(this, false);
        }
        invalidateParent();
    }

    public void hideWithNotify() {
        hide(true);
    }
}
