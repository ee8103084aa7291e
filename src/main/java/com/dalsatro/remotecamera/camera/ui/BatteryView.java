/*
 * Fills the whole view with a hue running from red at empty toward green at full, but only when
 * the rounded battery percentage is at or below the show threshold.
 */
package com.dalsatro.remotecamera.camera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.dalsatro.remotecamera.b.AppLog;

public class BatteryView extends View {

    int level = 100;
    int scale = 100;
    /**
     * Defaults to 0, so until set the color is drawn only at a rounded 0 percent.
     */
    int showThreshold;

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLevel(int level, int scale) {
        this.level = level;
        this.scale = scale;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A scale of 0 or 1 counts as empty. Example: level 15, scale 100 gives value 0.15, hue 18
        // and 15 percent, so a threshold of 20 fills the view.
        float value = scale > 1 ? (float) level / scale : 0f;
        float hue = 120f * value;
        AppLog.debug(
                "RemoteShutter",
                "BatteryView level:" + level + "scale:" + scale + "par:"
                        + value + "hue:" + hue);
        if (Math.round(value * 100f) <= showThreshold) {
            canvas.drawColor(Color.HSVToColor(new float[]{hue, 1f, 1f}));
        }
    }

    public void setShowThreshold(int threshold) {
        showThreshold = threshold;
    }
}
