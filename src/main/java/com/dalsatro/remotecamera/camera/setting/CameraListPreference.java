/*
 * Describes one list setting loaded from XML attributes: its key, default, labels and the values
 * behind them. The current value is read lazily from the shared preferences and cached until
 * reloadValue clears it. filterUnsupported narrows the labels and values together, so a position
 * in one array always matches the same position in the other.
 */
package com.dalsatro.remotecamera.camera.setting;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.dalsatro.remotecamera.R;
import com.dalsatro.remotecamera.StyleAttrs;

import java.util.ArrayList;
import java.util.List;

/** A camera setting with a list of values, stored as a string under its key. */
public class CameraListPreference extends CameraPreference {
    private final String key;
    private final String defaultValue;
    private CharSequence[] entries;
    private CharSequence[] entryValues;
    private String value;

    public CameraListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // All four attributes are read from the one styled array, which is then recycled; an
        // attribute left out of the XML gives null here.
        TypedArray a = context.obtainStyledAttributes(attrs, StyleAttrs.ViewStyleable.ListPreference, 0, 0);
        key = a.getString(R.styleable.ListPreference_key);
        defaultValue = a.getString(R.styleable.ListPreference_defaultValue);
        entries = a.getTextArray(R.styleable.ListPreference_entries);
        entryValues = a.getTextArray(R.styleable.ListPreference_entryValues);
        a.recycle();
    }

    public String getKey() {
        return key;
    }

    public CharSequence[] getEntries() {
        return entries;
    }

    public CharSequence[] getEntryValues() {
        return entryValues;
    }

    /**
     * Returns the first position whose value text equals the argument, or -1 when nothing matches
     * or there are no values.
     */
    public int findIndexOfValue(String value) {
        for (int i = 0; entryValues != null && i < entryValues.length; i++) {
            if (entryValues[i].toString().equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The first call after construction or reloadValue reads the stored string, falling back to
     * the XML default. Later calls return the cached copy without touching storage.
     */
    public String getValue() {
        if (value == null) {
            value = getSharedPreferences().getString(key, defaultValue);
        }
        return value;
    }

    public void setValue(String value) {
        // The cache is updated before the write, so getValue sees the new value at once; apply
        // writes it out in the background.
        this.value = value;
        getSharedPreferences().edit().putString(key, value).apply();
    }

    @Override
    public void reloadValue() {
        value = null;
    }

    /** Keeps only the entries whose values are in the list; returns the indexes kept. */
    public List<Integer> filterUnsupported(List<String> supported) {
        // Needs entryValues set and entries at least as long. Order is kept. For example, values
        // {"auto","on","off"} with supported ["off","auto"] keep indexes [0,2]. The entries become
        // {auto, off}, and the returned [0,2] lets subclasses trim arrays that run parallel to
        // these.
        List<Integer> kept = new ArrayList<>();
        List<CharSequence> keptEntries = new ArrayList<>();
        List<CharSequence> keptValues = new ArrayList<>();
        for (int i = 0; i < entryValues.length; i++) {
            if (supported.contains(entryValues[i].toString())) {
                kept.add(i);
                keptEntries.add(entries[i]);
                keptValues.add(entryValues[i]);
            }
        }
        entries = keptEntries.toArray(new CharSequence[0]);
        entryValues = keptValues.toArray(new CharSequence[0]);
        return kept;
    }
}
