/*
 * Base for rotatable setting popups: after inflation it looks up the title and setting list views
 * for subclasses, which implement reset to refresh their contents when
 * AbstractIndicatorButton.updatePopup is called.
 */
package com.dalsatro.remotecamera.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalsatro.remotecamera.R;

public abstract class AbstractSettingPopup extends RotateLayout {

    protected ViewGroup settingList;
    protected TextView title;

    public AbstractSettingPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        title = (TextView) findViewById(R.id.title);
        settingList = (ViewGroup) findViewById(R.id.settingList);
    }

    public abstract void reset();

}
