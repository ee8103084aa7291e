/*
 * Base for camera setting entries that are built from layout attributes. The constructor reads the
 * title from the first attribute of the CameraPreference styleable and recycles the array at once.
 * The settings store is fetched on first request and cached. Subclasses supply reloadValue.
 */
package com.dalsatro.remotecamera.camera.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.dalsatro.remotecamera.StyleAttrs;

public abstract class CameraPreference {

    private final Context context;
    private final String title;
    private SharedPreferences pref;

    public CameraPreference(Context context, AttributeSet attrs) {
        this.context = context;
        TypedArray a = context.obtainStyledAttributes(attrs, StyleAttrs.ViewStyleable.CameraPreference, 0, 0);
        this.title = a.getString(0);
        a.recycle();
    }

    public SharedPreferences getSharedPreferences() {
        // The store is looked up only once per preference; later calls return the cached instance.
        if (pref == null) {
            pref = SettingPreferences.getPreferences(this.context);
        }
        return pref;
    }

    public String getTitle() {
        return this.title;
    }

    public abstract void reloadValue();

    public interface ValueChangeListener {
        public void onValueChanged();
    }


}
