/*
 * Indicator button that builds the size and location popup on demand from the sizes and mode given
 * to initialize. It draws a small round badge for the location state.
 */
package com.dalsatro.remotecamera.camera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.dalsatro.remotecamera.R;
import com.dalsatro.remotecamera.camera.CameraSizePair;
import com.dalsatro.remotecamera.camera.setting.CameraPreferenceGroup;

import java.util.List;

/**
 * Opens the picture or video size and geotag popup; a badge shows the location state (-1 off, 0
 * searching, above 0 located).
 */
public class ImageSizeSettingButton extends AbstractIndicatorButton {
    private List<CameraSizePair> sizes;
    private ImageSaveSettingPopup.SaveSettingListener listener;
    private boolean isVideo;
    /**
     * -1 draws no badge, 0 a yellow one and any higher value a green one.
     */
    private int locationState = -1;
    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ImageSizeSettingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageResource(R.drawable.ic_imagesize_setting);
    }

    public void initialize(CameraPreferenceGroup group, List<CameraSizePair> sizes,
            ImageSaveSettingPopup.SaveSettingListener listener, boolean isVideo) {
        this.sizes = sizes;
        this.listener = listener;
        this.isVideo = isVideo;
        // Drops a popup built for earlier sizes or mode, so the next createPopup uses the new
        // ones.
        if (popup != null) {
            ((ViewGroup) popup.getParent()).removeView(popup);
            popup = null;
        }
    }

    public void setImageSizeSettingChangeListener(ImageSaveSettingPopup.SaveSettingListener listener) {
        this.listener = listener;
        // Also passes the listener to an existing popup, which otherwise keeps the one it was
        // built with.
        if (popup != null) {
            ((ImageSaveSettingPopup) popup).setListener(listener);
        }
    }

    public void setLocationState(int state) {
        // The badge reflects the new state on the next draw of the button.
        locationState = state;
    }

    @Override
    protected void createPopup() {
        ViewGroup root = (ViewGroup) getRootView().findViewById(R.id.frame_layout);
        ImageSaveSettingPopup savePopup = (ImageSaveSettingPopup) LayoutInflater.from(getContext())
                .inflate(R.layout.image_save_setting_popup, root, false);
        savePopup.initialize(sizes, isVideo);
        savePopup.setListener(listener);
        root.addView(savePopup);
        popup = savePopup;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (locationState >= 0) {
            badgePaint.setColor(locationState == 0 ? Color.YELLOW : Color.GREEN);
            // The radius is a tenth of the width, and the circle sits one diameter in from the
            // top-right corner. For example, a width of 100 gives radius 10 centred at (80,20).
            float radius = getWidth() / 10f;
            canvas.drawCircle(getWidth() - radius * 2, radius * 2, radius, badgePaint);
        }
    }
}
