/*
 * Builds the camera's settings tree by inflating an XML resource into preference objects, then
 * trims each known list setting to what the camera parameters report. A setting whose list comes
 * back null, or whose values are all dropped, is removed from the tree. The static helpers read
 * the preferred camera id and map between CamcorderProfile qualities and video frame sizes.
 */
package com.dalsatro.remotecamera.camera.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.util.AttributeSet;
import android.util.Xml;

import com.dalsatro.remotecamera.camera.CameraSizePair;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the camera's preference tree from XML and keeps only the values that the camera's
 * parameters support.
 */
public class CameraSettings {
    public static int defaultVideoQuality = CamcorderProfile.QUALITY_HIGH;

    /** Video sizes at which a snapshot while recording fails on this device. */
    public static final List<CameraSizePair> invalidCaptureSizes = new ArrayList<>();

    /**
     * Ordered from largest to smallest, which sets the order getVideoSizes returns and the order
     * getVideoQuality tries.
     */
    private static final int[] VIDEO_QUALITIES = {
            CamcorderProfile.QUALITY_2160P, CamcorderProfile.QUALITY_1080P,
            CamcorderProfile.QUALITY_720P, CamcorderProfile.QUALITY_480P,
            CamcorderProfile.QUALITY_CIF, CamcorderProfile.QUALITY_QVGA,
            CamcorderProfile.QUALITY_QCIF};

    private final Context context;
    private final Camera.Parameters parameters;
    private final Camera.CameraInfo[] cameraInfos;

    public CameraSettings(Context context, Camera.Parameters parameters, Camera.CameraInfo[] cameraInfos) {
        this.context = context;
        this.parameters = parameters;
        this.cameraInfos = cameraInfos;
    }

    /** Inflates the preference XML and drops the values that the camera does not support. */
    public CameraPreferenceGroup load(int xmlResId) {
        CameraPreferenceGroup root = inflate(xmlResId);
        filter(root, "pref_camera_flashmode_key", parameters.getSupportedFlashModes());
        filter(root, "pref_camera_video_flashmode_key", parameters.getSupportedFlashModes());
        filter(root, "pref_camera_whitebalance_key", parameters.getSupportedWhiteBalance());
        filter(root, "pref_camera_scenemode_key", parameters.getSupportedSceneModes());
        // "face" and "manual" are the still modes' own: face detection, and auto focus on a tap only.
        List<String> stillFocusModes = parameters.getSupportedFocusModes();
        if (stillFocusModes != null) {
            stillFocusModes = new ArrayList<>(stillFocusModes);
            if (parameters.getMaxNumDetectedFaces() > 0) {
                stillFocusModes.add("face");
            }
            if (stillFocusModes.contains("auto")) {
                stillFocusModes.add("manual");
            }
        }
        filter(root, "pref_camera_focusmode_key", stillFocusModes);
        filter(root, "pref_camera_focusmode_sequence_key", stillFocusModes);
        filter(root, "pref_camera_focusmode_video_key", parameters.getSupportedFocusModes());
        // One id per camera info, as its index: two cameras give ["0","1"]. With no infos the list
        // is empty, and restrictEntries then removes the camera-id setting.
        List<String> cameraIds = new ArrayList<>();
        for (int i = 0; cameraInfos != null && i < cameraInfos.length; i++) {
            cameraIds.add(String.valueOf(i));
        }
        filter(root, "pref_camera_id_key", cameraIds);
        return root;
    }

    /**
     * Does nothing when the key is not in the tree. A null list from the parameters removes the
     * setting, and a non-null list narrows it.
     */
    private void filter(CameraPreferenceGroup group, String key, List<String> supported) {
        CameraListPreference pref = group.findPreference(key);
        if (pref != null) {
            if (supported == null) {
                removePreference(group, key);
            } else {
                restrictEntries(group, pref, supported);
            }
        }
    }

    /** Keeps only the allowed values of the preference; one with none left is removed. */
    public void restrictEntries(CameraPreferenceGroup group, CameraListPreference pref, List<String> allowed) {
        if (pref == null) {
            return;
        }
        pref.filterUnsupported(allowed);
        // Removed by key, so every list setting with that key anywhere under the group goes.
        if (pref.getEntryValues().length == 0) {
            removePreference(group, pref.getKey());
        }
    }

    private CameraPreferenceGroup inflate(int xmlResId) {
        ArrayList<CameraPreferenceGroup> stack = new ArrayList<>();
        CameraPreferenceGroup root = null;
        try (XmlResourceParser parser = context.getResources().getXml(xmlResId)) {
            AttributeSet attrs = Xml.asAttributeSet(parser);
            // Each start tag's name is resolved as a class in the preference package and built
            // through its (Context, AttributeSet) constructor. The attribute set follows the
            // parser, so each constructor sees its own tag's attributes.
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG) {
                    CameraPreference pref = (CameraPreference) Class
                            .forName(CameraPreference.class.getPackage().getName() + "." + parser.getName())
                            .getConstructor(Context.class, AttributeSet.class).newInstance(context, attrs);
                    // The new preference joins the innermost open group; the first group seen
                    // becomes the root.
                    if (!stack.isEmpty()) {
                        stack.get(stack.size() - 1).addChild(pref);
                    }
                    if (pref instanceof CameraPreferenceGroup) {
                        if (root == null) {
                            root = (CameraPreferenceGroup) pref;
                        }
                        stack.add((CameraPreferenceGroup) pref);
                    }
                } else if (type == XmlPullParser.END_TAG && parser.getName().equals("CameraPreferenceGroup")) {
                    stack.remove(stack.size() - 1);
                }
            }
        } catch (Exception e) {
            // Reflection, parsing and constructor failures all surface as this one unchecked
            // exception, with the cause attached.
            throw new IllegalArgumentException("cannot inflate camera preferences", e);
        }
        // Null when the XML has no group element.
        return root;
    }

    /** Removes the preference with the key from the group or any group below it. */
    public static void removePreference(CameraPreferenceGroup group, String key) {
        // Walks backwards so removing index i does not shift the children still to be visited. It
        // recurses into every subgroup and removes every match, not only the first.
        for (int i = group.size() - 1; i >= 0; i--) {
            CameraPreference child = group.get(i);
            if (child instanceof CameraPreferenceGroup) {
                removePreference((CameraPreferenceGroup) child, key);
            } else if (child instanceof CameraListPreference
                    && key.equals(((CameraListPreference) child).getKey())) {
                group.removePreference(i);
            }
        }
    }

    public static String dumpParameters(Camera.Parameters parameters) {
        // The parameters as one flattened key=value list separated by semicolons.
        return parameters.flatten();
    }

    public static int readPreferredCameraId(SharedPreferences prefs) {
        // Defaults to camera "0"; a stored value that is not an integer makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(prefs.getString("pref_camera_id_key", "0"));
    }

    /** The quality if the camera has a profile for it, else the camera's high quality. */
    public static int getSupportedVideoQuality(int cameraId, int quality) {
        return CamcorderProfile.hasProfile(cameraId, quality) ? quality : CamcorderProfile.QUALITY_HIGH;
    }

    /** The profile quality whose frame height matches the size, or the high quality. */
    public static int getVideoQuality(int width, int height) {
        // Uses the profile overloads without a camera id, not a given camera's. The first quality
        // whose frame is exactly width x height wins, for example 1280x720 gives QUALITY_720P when
        // that profile's frame is 1280x720.
        for (int quality : VIDEO_QUALITIES) {
            if (CamcorderProfile.hasProfile(quality)) {
                CamcorderProfile profile = CamcorderProfile.get(quality);
                if (profile.videoFrameWidth == width && profile.videoFrameHeight == height) {
                    return quality;
                }
            }
        }
        return CamcorderProfile.QUALITY_HIGH;
    }

    /** The video sizes that the camera has profiles for, largest first. */
    public static List<CameraSizePair> getVideoSizes(int cameraId) {
        List<CameraSizePair> sizes = new ArrayList<>();
        for (int quality : VIDEO_QUALITIES) {
            if (CamcorderProfile.hasProfile(cameraId, quality)) {
                CamcorderProfile profile = CamcorderProfile.get(cameraId, quality);
                sizes.add(new CameraSizePair(profile.videoFrameWidth, profile.videoFrameHeight));
            }
        }
        return sizes;
    }
}
