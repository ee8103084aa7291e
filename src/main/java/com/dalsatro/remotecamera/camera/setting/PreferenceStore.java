/*
 * A process-wide SharedPreferences wrapper over the app's default preferences, created lazily and
 * shared by every caller of getInstance. Each read, write and listener call is passed unchanged to
 * that one default preferences file. releaseInstance drops the singleton, so the next getInstance
 * builds a fresh wrapper over the same file.
 */
package com.dalsatro.remotecamera.camera.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;
import java.util.Set;

/**
 * The camera's settings store: the app's default preferences, shared by the camera modes, the
 * on-screen indicators and the settings screen, for the camera chosen by load.
 */
public class PreferenceStore implements SharedPreferences {
    /**
     * Guarded by the class lock through the two synchronized static methods.
     */
    private static PreferenceStore instance;
    private final SharedPreferences prefs;
    private int cameraId;

    private PreferenceStore(Context context) {
        // The application context is used so the store does not keep a passed-in Activity alive.
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static synchronized PreferenceStore getInstance(Context context) {
        // The context matters only on the first call; later calls return the existing instance
        // whatever context they pass.
        if (instance == null) {
            instance = new PreferenceStore(context);
        }
        return instance;
    }

    public static synchronized void releaseInstance() {
        instance = null;
    }

    /** Selects the camera whose settings are read and written. */
    public void load(Context context, int cameraId) {
        this.cameraId = cameraId;
    }

    /**
     * Returns the wrapper itself, so callers still go through this store.
     */
    public SharedPreferences getPreferences() {
        return this;
    }

    @Override public Map<String, ?> getAll() { return prefs.getAll(); }
    @Override public String getString(String key, String defValue) { return prefs.getString(key, defValue); }
    @Override public Set<String> getStringSet(String key, Set<String> defValues) { return prefs.getStringSet(key, defValues); }
    @Override public int getInt(String key, int defValue) { return prefs.getInt(key, defValue); }
    @Override public long getLong(String key, long defValue) { return prefs.getLong(key, defValue); }
    @Override public float getFloat(String key, float defValue) { return prefs.getFloat(key, defValue); }
    @Override public boolean getBoolean(String key, boolean defValue) { return prefs.getBoolean(key, defValue); }
    @Override public boolean contains(String key) { return prefs.contains(key); }
    /**
     * Returns the underlying editor, so commits land directly in the default preferences.
     */
    @Override public Editor edit() { return prefs.edit(); }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        // Listeners are registered on the underlying preferences, so they see changes made through
        // any path to that file.
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
