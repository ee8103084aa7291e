/*
 * Extends the list setting with a header icon and one icon per value, read from a resource array.
 * The icon array is trimmed in step with the values, so the icon at a position belongs to the
 * value at that position.
 */
package com.dalsatro.remotecamera.camera.setting;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.dalsatro.remotecamera.R;
import com.dalsatro.remotecamera.StyleAttrs;

import java.util.List;

/** A list setting with one icon for the setting and one for each of its values. */
public class IconListPreference extends CameraListPreference {
    private final int singleIcon;
    private int[] iconIds;

    public IconListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, StyleAttrs.ViewStyleable.IconListPreference, 0, 0);
        // 0 when the attribute is absent.
        singleIcon = a.getResourceId(R.styleable.IconListPreference_singleIcon, 0);
        int iconsRes = a.getResourceId(R.styleable.IconListPreference_icons, 0);
        a.recycle();
        // Stays empty without an icons array, in which case every lookup falls back to the single
        // icon.
        iconIds = new int[0];
        if (iconsRes != 0) {
            TypedArray icons = context.getResources().obtainTypedArray(iconsRes);
            iconIds = new int[icons.length()];
            for (int i = 0; i < iconIds.length; i++) {
                iconIds[i] = icons.getResourceId(i, 0);
            }
            icons.recycle();
        }
    }

    public int getSingleIcon() {
        return singleIcon;
    }

    /** The icon of the value at the index, or the single icon when the value has none. */
    public int getIconId(int index) {
        // An index of -1, as findIndexOfValue returns for an unknown value, or one past the array
        // falls back to the single icon.
        return index >= 0 && index < iconIds.length ? iconIds[index] : singleIcon;
    }

    @Override
    public List<Integer> filterUnsupported(List<String> supported) {
        List<Integer> kept = super.filterUnsupported(supported);
        // The original indexes that were kept pick the icons, so with icons {A,B,C} and kept [0,2]
        // the array becomes {A,C}. This needs the icon array at least as long as the value list
        // was before filtering.
        if (iconIds.length > 0) {
            int[] keptIcons = new int[kept.size()];
            for (int i = 0; i < keptIcons.length; i++) {
                keptIcons[i] = iconIds[kept.get(i)];
            }
            iconIds = keptIcons;
        }
        return kept;
    }
}
