/*
 * Reads and writes the picture size as one "WxH" string under a fixed preference key. When the key
 * is missing, the default string gives 1280x960.
 */
package com.dalsatro.remotecamera.camera.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import com.dalsatro.remotecamera.b.AppLog;

public class ImageSizePreference extends CameraListPreference {
    public ImageSizePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Splits at the first 'x'; for example "1920x1080" gives sep 4, wid 1920 and hei 1080. With no
     * 'x', sep is -1, substring throws, and both defaults stay. With "1920xabc", wid is already
     * 1920 when the height parse fails, so the result is 1920x960.
     */
    public static int[] getSize(SharedPreferences pref) {
        String size = getSizeString(pref);
        int wid = 1280;
        int hei = 960;
        try {
            // 'x' is the separator that putSize writes.
            int sep = size.indexOf('x');
            wid = Integer.parseInt(size.substring(0, sep));
            hei = Integer.parseInt(size.substring(sep + 1));
        } catch (Exception ex) {
            ex.printStackTrace();
            AppLog.error("RemoteShutter", "Failed to get image size.", ex);
        }
        return (new int[]{
                wid, hei
        });
    }

    public static String getSizeString(SharedPreferences pref) {
        return pref.getString("pref_camera_picturesize_key", "1280x960");
    }

    public static void putSize(SharedPreferences pref, int wid, int hei) {
        // commit writes synchronously, so a getSize call right after this sees the new value.
        pref.edit().putString("pref_camera_picturesize_key", String.format("%dx%d", wid, hei)).commit();
    }
}
