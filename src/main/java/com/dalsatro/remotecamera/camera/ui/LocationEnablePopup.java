/*
 * A dialog asking the user to turn on location. Its settings button opens the system location
 * source settings screen, and its cancel button only closes the dialog. Either click hides the
 * popup afterwards.
 */
package com.dalsatro.remotecamera.camera.ui;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.dalsatro.remotecamera.R;

public class LocationEnablePopup extends DialogPopup implements View.OnClickListener {

    private Button settingButton;
    private Button cancelButton;

    public LocationEnablePopup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void invalidateParent() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Starting an activity from a context that may not be an Activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        if (v == settingButton) {
            invalidateParent();
        } else if (v == cancelButton) {
            // Do nothing
        }
        // Reached for both buttons, so the dialog closes whether the user opens settings or
        // cancels.
        hide(true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        settingButton = (Button) findViewById(R.id.settingButton);
        cancelButton = (Button) findViewById(R.id.cancelButton);
        settingButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

}
