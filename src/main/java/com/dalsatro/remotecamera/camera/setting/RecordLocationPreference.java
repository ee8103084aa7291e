/*
 * Stores the record-location switch as the string "on" or "off" and exposes it as a boolean.
 */
package com.dalsatro.remotecamera.camera.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

public class RecordLocationPreference extends IconListPreference {
    public RecordLocationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static boolean get(SharedPreferences pref) {
        // Only the exact string "on" counts as enabled, so the missing-key default "none" and any
        // other stored text read as false.
        return "on".equals(pref.getString("pref_camera_recordlocation_key", "none"));
    }

    public static void put(SharedPreferences pref, boolean value) {
        pref.edit().putString("pref_camera_recordlocation_key", value ? "on" : "off").commit();
    }

    @Override
    public String getValue() {
        // Normalizes whatever is stored to "on" or "off" through get.
        return get(getSharedPreferences()) ? "on" : "off";
    }
}
