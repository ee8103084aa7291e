/*
 * Tree of camera preferences in which groups hold children in insertion order and may nest other
 * groups. findPreference searches the tree for a list preference by key. reloadValue passes down
 * to every child, so one call on the root refreshes the whole tree.
 */
package com.dalsatro.remotecamera.camera.setting;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

public class CameraPreferenceGroup extends CameraPreference {
    private ArrayList<CameraPreference> children;

    public CameraPreferenceGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        children = new ArrayList<>();
    }

    public void addChild(CameraPreference child) {
        this.children.add(child);
    }

    /**
     * Depth-first search in insertion order, returning the first CameraListPreference whose key
     * matches, including inside nested groups. Children that are neither list preferences nor
     * groups are skipped. It returns null when nothing matches or the group is empty.
     */
    public CameraListPreference findPreference(String key) {
        for (CameraPreference child : children) {
            if (child instanceof CameraListPreference) {
                CameraListPreference pref = (CameraListPreference) child;
                if (pref.getKey().equals(key)) {
                    return pref;
                }
            } else if (child instanceof CameraPreferenceGroup) {
                CameraPreferenceGroup group = (CameraPreferenceGroup) child;
                CameraListPreference pref = group.findPreference(key);
                if (pref != null) {
                    return pref;
                }
            }
        }
        return null;
    }

    /**
     * An index outside 0 to size() - 1 throws IndexOutOfBoundsException; removePreference has the
     * same range.
     */
    public CameraPreference get(int index) {
        return children.get(index);
    }

    @Override
    public void reloadValue() {
        for (CameraPreference pref : children) {
            pref.reloadValue();
        }
    }

    public void removePreference(int index) {
        children.remove(index);
    }

    public int size() {
        return children.size();
    }
}
