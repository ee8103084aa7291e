package com.dalsatro.remotecamera.camera.setting;

import android.content.Context;
import android.content.SharedPreferences;

/** The store that the camera settings are kept in. */
public class SettingPreferences {
    /**
     * Every caller gets the same process-wide store.
     */
    public static SharedPreferences getPreferences(Context context) {
        return PreferenceStore.getInstance(context);
    }
}
