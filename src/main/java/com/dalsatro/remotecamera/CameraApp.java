package com.dalsatro.remotecamera;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.dalsatro.remotecamera.b.BitmapLruCache;
import com.dalsatro.remotecamera.camera.CameraActivityBase;
import com.dalsatro.remotecamera.camera.TimeFormatter;
import com.dalsatro.remotecamera.camera.VideoCamera.VideoClipList;
import com.dalsatro.remotecamera.camera.VideoFileUtils;
import com.dalsatro.remotecamera.camera.setting.CameraSettings;

import java.util.Collections;
import java.util.Set;

/** The application: state shared by the camera, the clip preview and the merge service. */
public class CameraApp extends Application {
	/** Devices whose camera snaps zoom steps at 2592-wide pictures; none is known here. */
	private static final Set<String> ZOOM_ADJUSTED_MODELS = Collections.emptySet();

	/**
	 * Set in onCreate; getInstance returns null before the application object has been created.
	 */
	private static CameraApp instance;
	/**
	 * These live as long as the process and are shared by every screen; they are read and written
	 * only through the synchronized static methods below.
	 */
	private static VideoClipList videoClipList;
	private static FrameCache frameCache;
	private static int mergeState;
	private static int mergeTaskCount;

	/** Set once the camera screen has hidden its ads; the clip preview then shows none. */
	public boolean adsHidden;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static CameraApp getInstance() {
		return instance;
	}

	/**
	 * Returns an empty string instead of throwing when the package cannot be found.
	 */
	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** The recorded clips, one list for the whole app. */
	public static synchronized VideoClipList getVideoClipList() {
		// Created on first use; setting null makes the next call create a fresh, empty list.
		if (videoClipList == null) {
			videoClipList = new VideoClipList();
		}
		return videoClipList;
	}

	public static synchronized void setVideoClipList(VideoClipList list) {
		videoClipList = list;
	}

	/** The last frames of the clips, cached for the preview's strip. */
	public static synchronized FrameCache getFrameCache() {
		if (frameCache == null) {
			// An eighth of the heap limit, in bytes: for a 256 MB limit the cache holds 32 MB of
			// frames.
			frameCache = new FrameCache((int) (Runtime.getRuntime().maxMemory() / 8));
		}
		return frameCache;
	}

	public static synchronized void setMergeState(int state) {
		mergeState = state;
	}

	public static synchronized int getMergeState() {
		return mergeState;
	}

	/**
	 * The delta may be negative to count a task down; nothing keeps the count at or above zero.
	 */
	public static synchronized void addMergeTaskCount(int delta) {
		mergeTaskCount += delta;
	}

	public static synchronized int getMergeTaskCount() {
		return mergeTaskCount;
	}

	/**
	 * The pay state as the camera screen stores it: paid only while the stored token is the one
	 * computed from the stored payload.
	 */
	public static CameraActivityBase.PayState getPayState(Context context) {
		String prefix = new String(new int[] {0x70}, 0, 1);
		SharedPreferences prefs = context.getSharedPreferences(
				TimeFormatter.decodeCodes(CameraActivityBase.prefNameCodes, 3), Context.MODE_PRIVATE);
		// No stored token gives PAYSTATE_NONE; no computed digest gives PAYSTATE_NOT_SUPPORT;
		// otherwise an exact match decides between DONE and YET.
		String token = prefs.getString(prefix + "3", null);
		if (token == null) {
			return CameraActivityBase.PayState.PAYSTATE_NONE;
		}
		String digest = TimeFormatter.computeToken(context.getApplicationContext(),
				prefs.getString(prefix + "2", null));
		if (digest == null) {
			return CameraActivityBase.PayState.PAYSTATE_NOT_SUPPORT;
		}
		return digest.equals(token) ? CameraActivityBase.PayState.PAYSTATE_DONE
				: CameraActivityBase.PayState.PAYSTATE_YET;
	}

	/**
	 * While the model set is empty, this is always false.
	 */
	public static boolean needsZoomAdjustment() {
		return ZOOM_ADJUSTED_MODELS.contains(android.os.Build.MODEL);
	}

	/** Snapshot sizes are checked when the device has sizes at which snapshots fail. */
	public static boolean isSnapshotSizeCheckEnabled() {
		return !CameraSettings.invalidCaptureSizes.isEmpty();
	}

	/** Caches the last frame of each clip by its path. */
	public static class FrameCache extends BitmapLruCache<String> {
		public FrameCache(int maxBytes) {
			super(maxBytes);
		}

		/**
		 * Called on a cache miss, keyed by the clip's file path.
		 */
		@Override
		protected Bitmap load(String videoPath) {
			return VideoFileUtils.readLastFrame(videoPath);
		}
	}
}
