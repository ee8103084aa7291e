package com.dalsatro.remotecamera.camera;

import android.os.Environment;

/** Saves pictures under the camera's folder and reports the space left there. */
public class MediaSaver {
	/** Root of all saved media: the DCIM directory. */
	public static String baseDirectory = Environment
			.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
}
