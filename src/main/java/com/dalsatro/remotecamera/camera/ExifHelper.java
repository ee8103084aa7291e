package com.dalsatro.remotecamera.camera;

import android.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/** Reads the EXIF data of JPEG pictures. */
public class ExifHelper {
	/** The picture's rotation in degrees from its EXIF orientation, 0 when it has none. */
	public static int getOrientation(byte[] jpeg) {
		try {
			ExifInterface exif = new ExifInterface(new ByteArrayInputStream(jpeg));
			// A missing tag reads as normal; flipped or transposed values also fall through to 0.
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
				default:
					return 0;
			}
		} catch (IOException e) {
			// An unreadable EXIF block counts as upright, so the save still goes on.
			return 0;
		}
	}
}
