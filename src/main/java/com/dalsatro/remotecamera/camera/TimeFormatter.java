package com.dalsatro.remotecamera.camera;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.location.Location;
import android.net.Uri;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/** Static helpers of the camera screens: time texts, screen class, geometry and camera set-up. */
public class TimeFormatter {

	private TimeFormatter() { }

	/** Clock time of a length in ms: m:ss, or h:mm:ss from an hour on; with a fraction, tenths. */
	public static String format(long ms, boolean showFraction) {
		// Truncates: 3,723,456 ms gives 1:02:03, with the fraction 1:02:03.4.
		long seconds = ms / 1000;
		long hours = seconds / 3600;
		long minutes = (seconds / 60) % 60;
		String text = hours > 0
				? String.format("%d:%02d:%02d", hours, minutes, seconds % 60)
				: String.format("%d:%02d", minutes, seconds % 60);
		if (showFraction) {
			// Tenths only, truncated: 999 ms adds .9.
			text += "." + (ms % 1000) / 100;
		}
		return text;
	}

	/** True on a large screen, which gets the landscape tablet layout. */
	public static boolean isTablet() {
		// Reads the system resources, not the activity's; 600 dp smallest width is the cut.
		return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public static int dpToPx(int dp) {
		// Rounded: 10 dp at density 2.625 gives 26.
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	/** The display's rotation in degrees: 0, 90, 180 or 270. */
	public static int getDisplayRotation(Activity activity) {
		switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90: return 90;
			case Surface.ROTATION_180: return 180;
			case Surface.ROTATION_270: return 270;
			default: return 0;
		}
	}

	/** The value for Camera.setDisplayOrientation; a front camera's preview is mirrored. */
	public static int getDisplayOrientation(int displayRotation, int cameraId) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// The front camera's result is negated for the mirror: sensor 270, display 0 gives 90.
			return (360 - (info.orientation + displayRotation) % 360) % 360;
		}
		// Back camera: sensor 90, display 270 gives (90 - 270 + 360) % 360 = 180.
		return (info.orientation - displayRotation + 360) % 360;
	}

	/** Snaps an orientation to a multiple of 90, keeping the last one until it is 50 degrees off. */
	public static int roundOrientation(int orientation, int orientationHistory) {
		if (orientationHistory != OrientationEventListener.ORIENTATION_UNKNOWN) {
			int distance = Math.abs(orientation - orientationHistory);
			// Distance the short way round: 350 and 10 are 20 apart.
			distance = Math.min(distance, 360 - distance);
			// Under 50 the old value stays, so it does not flicker near the 45-degree boundaries.
			if (distance < 50) {
				return orientationHistory;
			}
		}
		// Nearest multiple of 90: 44 gives 0, 45 gives 90, 330 gives 360 and so 0.
		return ((orientation + 45) / 90 * 90) % 360;
	}

	/** Maps camera coordinates (-1000..1000) to view coordinates. */
	public static void prepareMatrix(Matrix matrix, boolean mirror, int displayOrientation,
			int viewWidth, int viewHeight) {
		// Order matters: mirror, rotate, scale 2000 units to the view, then move the origin to the
		// centre.
		matrix.setScale(mirror ? -1 : 1, 1);
		matrix.postRotate(displayOrientation);
		// On a 1080-wide view camera x 1000 becomes 540 here and 1080 after the translate.
		matrix.postScale(viewWidth / 2000f, viewHeight / 2000f);
		matrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
	}

	public static int clamp(int x, int min, int max) {
		return x > max ? max : (x < min ? min : x);
	}

	public static void toRect(RectF rectF, Rect rect) {
		rect.set(Math.round(rectF.left), Math.round(rectF.top),
				Math.round(rectF.right), Math.round(rectF.bottom));
	}

	/**
	 * The size of the given ratio whose height is closest to the screen's short side, or the size
	 * of the closest ratio when none matches.
	 */
	public static Camera.Size getOptimalPreviewSize(Context context, List<Camera.Size> sizes,
			double targetRatio) {
		// The shorter display side, whichever way the screen is turned.
		int targetHeight = Math.min(context.getResources().getDisplayMetrics().widthPixels,
				context.getResources().getDisplayMetrics().heightPixels);
		Camera.Size best = null;
		double bestDiff = Double.MAX_VALUE;
		for (Camera.Size size : sizes) {
			// Ratios within 0.05 match: 1920x1080 is 1.778, within 0.05 of 16/9.
			if (Math.abs((double) size.width / size.height - targetRatio) <= 0.05
					&& Math.abs(size.height - targetHeight) < bestDiff) {
				best = size;
				bestDiff = Math.abs(size.height - targetHeight);
			}
		}
		return best != null ? best : closestRatio(sizes, targetRatio);
	}

	/** The largest size of the given ratio, or the size of the closest ratio. */
	public static Camera.Size getOptimalPictureSize(List<Camera.Size> sizes, double targetRatio) {
		Camera.Size best = null;
		for (Camera.Size size : sizes) {
			if (Math.abs((double) size.width / size.height - targetRatio) <= 0.05
					&& (best == null || size.width * size.height > best.width * best.height)) {
				best = size;
			}
		}
		return best != null ? best : closestRatio(sizes, targetRatio);
	}

	private static Camera.Size closestRatio(List<Camera.Size> sizes, double targetRatio) {
		// sizes must not be empty, since get(0) throws; ties keep the earlier size.
		Camera.Size best = sizes.get(0);
		for (Camera.Size size : sizes) {
			if (Math.abs((double) size.width / size.height - targetRatio)
					< Math.abs((double) best.width / best.height - targetRatio)) {
				best = size;
			}
		}
		return best;
	}

	/** Sets the JPEG rotation for a device orientation (-1 when unknown). */
	public static void setRotationParameter(Camera.Parameters parameters, int cameraId,
			int orientation) {
		int rotation = 0;
		// An unknown device orientation writes rotation 0.
		if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(cameraId, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				// Front sensor 270 at device 90 gives 180; a back sensor 90 at device 90 also
				// gives 180.
				rotation = (info.orientation - orientation + 360) % 360;
			} else {
				rotation = (info.orientation + orientation) % 360;
			}
		}
		parameters.setRotation(rotation);
	}

	/** Sets the GPS tags from the location, or removes them when there is none. */
	public static void setGpsParameters(Camera.Parameters parameters, Location location) {
		// Cleared first, so a picture without a location never keeps earlier tags.
		parameters.removeGpsData();
		if (location != null) {
			parameters.setGpsLatitude(location.getLatitude());
			parameters.setGpsLongitude(location.getLongitude());
			parameters.setGpsProcessingMethod(location.getProvider());
			if (location.hasAltitude()) {
				parameters.setGpsAltitude(location.getAltitude());
			}
			if (location.getTime() != 0) {
				// Seconds, from the location's milliseconds; a zero time sets no timestamp.
				parameters.setGpsTimestamp(location.getTime() / 1000);
			}
		}
	}

	/** The camera that the launching intent asks for by facing, or -1 for none. */
	public static int getRequestedCameraId(Activity activity) {
		// -1 serves both as the missing-extra default and as the result for no match.
		int facing = activity.getIntent().getIntExtra("android.intent.extras.CAMERA_FACING", -1);
		if (facing != -1) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				Camera.getCameraInfo(i, info);
				// The first camera with that facing is chosen.
				if (info.facing == facing) {
					return i;
				}
			}
		}
		return -1;
	}

	/** True when the app holds the camera permission and the device has a camera. */
	public static boolean canUseCamera(Activity activity) {
		return activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
				&& activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
	}

	public static void showError(Activity activity, int msgResId) {
		// No dialog for an activity that is finishing.
		if (!activity.isFinishing()) {
			new AlertDialog.Builder(activity).setMessage(msgResId)
					.setPositiveButton(android.R.string.ok, null).show();
		}
	}

	public static void setupWindow(Window window) {
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public static void broadcastNewPicture(Context context, Uri uri) {
		context.sendBroadcast(new Intent("android.hardware.action.NEW_PICTURE", uri));
	}

	public static boolean isSameUri(Uri a, Uri b) {
		return Objects.equals(a, b);
	}

	public static boolean isVoiceDialerEnabled(Context context) {
		try {
			return context.getPackageManager().getApplicationInfo("com.android.voicedialer", 0).enabled;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** A digest of this app and the payload; the stored pay state must carry the same one. */
	public static String computeToken(Context context, String payload) {
		// The package name is part of the input, so the same payload gives another token in
		// another package.
		byte[] digest = sha256(context.getPackageName() + "/" + payload);
		return digest == null ? null : toHex(digest);
	}

	/** The password of the install-info record, derived from the install time. */
	public static String formatInstallTime(long installTimeMs) {
		// 64 hex characters, two per byte of the 32-byte digest.
		return toHex(sha256("installed@" + installTimeMs));
	}

	/** A key of the given length in bits derived from the password. */
	public static byte[] deriveKeyBytes(String password, int bits) {
		// bits should be a multiple of 8: 128 keeps the first 16 of the 32 digest bytes.
		return Arrays.copyOf(sha256(password), bits / 8);
	}

	/** Hidden-string call: the text is not decoded and comes back as given. */
	public static String decodeString(String encoded, int seed) {
		return encoded;
	}

	/** Hidden-string call: the codes come back as characters, not decoded. */
	public static String decodeCodes(int[] codes, int offset) {
		StringBuilder text = new StringBuilder();
		for (int code : codes) {
			text.append((char) code);
		}
		return text.toString();
	}

	private static byte[] sha256(String text) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
		} catch (java.security.NoSuchAlgorithmException e) {
			return null;
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			// A negative byte prints as its unsigned form: -1 gives ff, so every byte is two
			// digits.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
