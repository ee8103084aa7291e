/*
 * Exposure compensation control with plus and minus buttons and a value label. Each click moves
 * the value one step, clamps it to the range from setExposureRange, refreshes the label and
 * reports the new value to the listener. On rotation it switches the button row between vertical
 * and horizontal and reorders the two buttons.
 */
package com.dalsatro.remotecamera.camera.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalsatro.remotecamera.R;

public class ExposureSettingButton extends RotateLayout implements View.OnClickListener {

    private ImageButton plusButton;
    private ImageButton minusButton;
    private TextView valueText;

    /**
     * Current compensation; setExposure writes it without clamping and without notifying the
     * listener.
     */
    private float exposure;
    private float exposureStep;
    /**
     * Both bounds default to 0, so stepping before setExposureRange clamps the value to 0.
     */
    private float minExposure;
    private float maxExposure;
    private ExposureChangeListener listener;

    private LinearLayout buttonLayout;

    public ExposureSettingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.exposure_setting_button, this);
        bindViews();
    }

    private void bindViews() {
        buttonLayout = (LinearLayout) findViewById(R.id.layoutView);
        plusButton = (ImageButton) findViewById(R.id.plusButton);
        minusButton = (ImageButton) findViewById(R.id.minusButton);
        plusButton.setOnClickListener(this);
        minusButton.setOnClickListener(this);
        valueText = (TextView) findViewById(R.id.valueText);
    }

    private void updateText() {
        String t;
        // Example: 0.5 shows "+0.5", -1.0 shows "-1.0", and exactly 0 shows the plus_minus string
        // followed by "0.0".
        if (exposure > 0.0f) {
            t = String.format("+%.1f", exposure);
        } else if (exposure < 0.0f) {
            t = String.format("%.1f", exposure);
        } else {
            t = getContext().getString(R.string.plus_minus) + "0.0";
        }
        valueText.setText(t);
    }

    public void increase() {
        exposure += exposureStep;
        // Example: at 1.8 with step 0.5 and max 2.0 the sum 2.3 is clamped to 2.0; the listener is
        // still called when the value stays at the limit.
        if (exposure > maxExposure) {
            exposure = maxExposure;
        }
        updateText();
        if (listener != null) {
            listener.onExposureChanged(exposure);
        }
    }

    public void setExposureRange(float min, float max) {
        maxExposure = max;
        minExposure = min;
    }

    public void decrease() {
        exposure -= exposureStep;
        // Mirrors increase: a result below the minimum is clamped to it.
        if (exposure < minExposure) {
            exposure = minExposure;
        }
        updateText();
        if (listener != null) {
            listener.onExposureChanged(exposure);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == plusButton) {
            increase();
        } else if (v == minusButton) {
            decrease();
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Override
    public void setEnabled(boolean enabled) {
        plusButton.setEnabled(enabled);
        minusButton.setEnabled(enabled);
        // Disabled buttons and label are drawn at half opacity: 128 of 255 for the images, 128 /
        // 255, about 0.5, for the text.
        int alpha = enabled ? 255 : 128;
        // setImageAlpha exists from API 16; older versions use the deprecated
        // ImageView.setAlpha(int).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            plusButton.setImageAlpha(alpha);
            minusButton.setImageAlpha(alpha);
        } else {
            plusButton.setAlpha(alpha);
            minusButton.setAlpha(alpha);
        }
        valueText.setAlpha(alpha / 255.0f);
    }

    public void setExposure(float exposure) {
        this.exposure = exposure;
        updateText();
    }

    public void setExposureStep(float step) {
        exposureStep = step;
    }


    public void setOnExposureSettingChangeListener(
            ExposureChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void setOrientation(int degree) {
        super.setOrientation(degree);

        // Reads the orientation kept by RotateLayout after super.setOrientation; values other than
        // 0, 90, 180 and 270 leave the layout unchanged.
        switch (orientation) {
            case 0:
            case 180:
                buttonLayout.setOrientation(LinearLayout.VERTICAL);
                break;
            case 90:
            case 270:
                buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
                break;
        }
        // Orientations 0 and 270 put plus first, 90 and 180 put minus first; removeAllViews clears
        // the old order before both buttons are added again.
        switch (orientation) {
            case 0:
            case 270:
                buttonLayout.removeAllViews();
                buttonLayout.addView(plusButton);
                buttonLayout.addView(minusButton);
                break;
            case 90:
            case 180:
                buttonLayout.removeAllViews();
                buttonLayout.addView(minusButton);
                buttonLayout.addView(plusButton);
                break;
        }
    }

    public interface ExposureChangeListener {
        void onExposureChanged(float exposure);
    }
}
