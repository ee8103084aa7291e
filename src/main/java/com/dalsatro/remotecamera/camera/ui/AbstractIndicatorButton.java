/*
 * Rotating image button that opens and closes a setting popup on touch. The popup is created
 * lazily by the subclass's createPopup, shown with a grow animation and kept at the button's
 * rotation. The button registers itself with ControlCallbacks as Hideable, so the shared callbacks
 * can close its popup. It reports through notifyActivated when a touch opens the popup or a touch
 * hides it.
 */
package com.dalsatro.remotecamera.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.dalsatro.remotecamera.R;

public abstract class AbstractIndicatorButton extends RotateImageView implements
        ControlCallbacks.Hideable {
    protected Animation showAnimation;
    protected Animation hideAnimation;
    protected int pressedColor;
    /**
     * Null until the first showPopup; subclasses must assign it in createPopup, because showPopup
     * uses it right after that call.
     */
    protected AbstractSettingPopup popup;

    public AbstractIndicatorButton(Context context) {
        super(context);
        initView(context);
    }

    public AbstractIndicatorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        showAnimation = AnimationUtils.loadAnimation(context,
                R.anim.setting_popup_grow_fade_in);
        hideAnimation = AnimationUtils.loadAnimation(context,
                R.anim.setting_popup_shrink_fade_out);
        pressedColor = context.getResources().getColor(
                R.color.review_control_pressed_color);
        setScaleType(ImageView.ScaleType.CENTER);
        // Both constructors reach this line through initView, so every instance can be closed
        // through ControlCallbacks.
        ControlCallbacks.getInstance(context).addListener(this);
        setClickable(true);

    }

    private void showPopup() {
        setPressed(true);
        if (popup == null) {
            createPopup();
        }
        popup.setVisibility(View.VISIBLE);
        popup.setOrientation(getDegree());
        // Dropping any running animation first lets the grow animation start from its beginning.
        popup.clearAnimation();
        popup.startAnimation(showAnimation);
    }

    @Override
    public void hide() {
        // This is the Hideable callback. It passes false so no notifyActivated goes back
        // out through ControlCallbacks.
        hidePopup(false);
    }

    /**
     * Returns true only when a visible popup was hidden. The flag animates nothing; it only
     * chooses whether ControlCallbacks hears notifyActivated(popup, false), and the popup becomes
     * GONE at once in both cases.
     */
    public boolean hidePopup(boolean hideWithAnimation) {
        boolean ret = false;
        setPressed(false);
        if (popup != null && popup.getVisibility() == View.VISIBLE) {
            ret = true;
            popup.setVisibility(View.GONE);
            if (hideWithAnimation) {
                ControlCallbacks.getInstance(getContext()).notifyActivated(
                        popup, false);
            }
            // Invalidate both the button and its parent so the pressed state and the area the
            // popup covered are redrawn.
            invalidate();
            ((View) getParent()).invalidate();
        }
        return ret;
    }

    /**
     * Subclasses return true to opt out of the popup: touch down then is not consumed, and
     * setEnabled forces the button disabled.
     */
    public boolean canPress() {
        return false;
    }

    protected abstract void createPopup();

    public void updatePopup() {
        if (popup != null) {
            popup.reset();
        }
    }

    /**
     * Returns null both when no popup was created yet and when it is hidden.
     */
    public AbstractSettingPopup getPopupWindow() {
        if (popup != null && popup.getVisibility() == VISIBLE) {
            return popup;
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEnabled()) {
            // Only ACTION_DOWN and ACTION_CANCEL are handled; each touch down toggles the popup,
            // and other actions fall through to return false.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (!canPress()) {
                        if (popup != null && popup.getVisibility() == View.VISIBLE) {
                            hidePopup(true);
                        } else {
                            showPopup();
                            ControlCallbacks.getInstance(getContext()).notifyActivated(this, true);
                        }
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    hidePopup(true);
                    return true;
            }
        }
        return false;
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (canPress()) {
            enabled = false;
        }
        // The XOR passes only a real change of state to super.
        if (isEnabled() ^ enabled) {
            super.setEnabled(enabled);
        }
    }


    @Override
    public void setOrientation(int degree) {
        super.setOrientation(degree);
        if (null != popup) {
            popup.setOrientation(degree);
        }
    }
}
