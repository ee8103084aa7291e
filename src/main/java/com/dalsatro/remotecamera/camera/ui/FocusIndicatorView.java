/*
 * Implements the focus callbacks by swapping the view's background among focusing, focused and
 * failed drawables, and removing it on clear.
 */
package com.dalsatro.remotecamera.camera.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.dalsatro.remotecamera.R;

/**
 * Shows focus state as its background.
 */
public class FocusIndicatorView extends View implements ControlListener {

    public FocusIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private void setDrawable(int resid) {
        // setBackground exists from API 16; older versions fall back to the deprecated
        // setBackgroundDrawable, and clear follows the same split.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(getResources().getDrawable(resid));
        } else {
            setBackgroundDrawable(getResources().getDrawable(resid));
        }
    }

    @Override
    public void showStart() {
        setDrawable(R.drawable.ic_focus_focusing);
    }

    @Override
    public void showSuccess() {
        setDrawable(R.drawable.ic_focus_focused);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Override
    public void clear() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(null);
        } else {
            setBackgroundDrawable(null);
        }
    }

    @Override
    public void showFail() {
        setDrawable(R.drawable.ic_focus_failed);
    }
}
