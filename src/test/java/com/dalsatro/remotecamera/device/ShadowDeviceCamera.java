package com.dalsatro.remotecamera.device;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for the device camera's picture taking, which Robolectric's camera lacks in the form
 * the app calls: the shutter fires, then a real JPEG of the set picture size and quality arrives.
 */
@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {
	@RealObject
	private Camera camera;

	/**
	 * raw and postview are never called; only shutter and jpeg receive anything.
	 */
	@Implementation
	protected void takePicture(final Camera.ShutterCallback shutter, Camera.PictureCallback raw,
			Camera.PictureCallback postview, final Camera.PictureCallback jpeg) {
		Camera.Parameters parameters = camera.getParameters();
		Camera.Size size = parameters.getPictureSize();
		// A missing or non-positive picture size falls back to 640 by 480, so createBitmap never
		// gets a zero dimension.
		int width = size != null && size.width > 0 ? size.width : 640;
		int height = size != null && size.height > 0 ? size.height : 480;
		Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.GRAY);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, Math.max(1, parameters.getJpegQuality()), out);
		final byte[] data = out.toByteArray();
		// Both callbacks run later on the main looper, never inside takePicture, so a test must
		// run that looper; shutter always comes before jpeg.
		new Handler(Looper.getMainLooper()).post(() -> {
			if (shutter != null) {
				shutter.onShutter();
			}
			if (jpeg != null) {
				jpeg.onPictureTaken(data, camera);
			}
		});
	}
}
