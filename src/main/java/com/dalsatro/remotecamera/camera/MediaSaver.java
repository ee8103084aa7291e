package com.dalsatro.remotecamera.camera;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.os.RemoteException;
import android.os.StatFs;
import android.provider.MediaStore;

import com.dalsatro.remotecamera.b.AppLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Saves pictures under the camera's folder and reports the space left there. */
public class MediaSaver {
	/** Root of all saved media: the DCIM directory. */
	public static String baseDirectory = Environment
			.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();

	/** No storage is mounted. */
	public static final long UNAVAILABLE = -1L;
	/** The storage is being checked. */
	public static final long PREPARING = -2L;
	/** The save folder cannot be read or made. */
	public static final long UNKNOWN_SIZE = -3L;

	/** Free bytes in the save folder, or one of the error codes above. */
	public static long getAvailableSpace(String saveDirectory) {
		// Checked before mounted, so storage under checking reports PREPARING, not UNAVAILABLE.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_CHECKING.equals(state)) {
			return PREPARING;
		}
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			return UNAVAILABLE;
		}
		File dir = new File(baseDirectory, saveDirectory);
		// Reads as (not a directory and mkdirs fails) or not writable; an existing directory skips
		// mkdirs.
		if (!dir.isDirectory() && !dir.mkdirs() || !dir.canWrite()) {
			return UNKNOWN_SIZE;
		}
		try {
			StatFs stat = new StatFs(dir.getPath());
			// The long getters avoid int overflow: 1,000,000 blocks of 4096 bytes give
			// 4,096,000,000.
			return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
		} catch (IllegalArgumentException e) {
			AppLog.error("MediaSaver", "Fail to access external storage", e);
			return UNKNOWN_SIZE;
		}
	}

	/**
	 * Writes the JPEG to baseDirectory/directory/title.jpg, or title_1.jpg, title_2.jpg, ... where
	 * that name is taken, and enters it in the media store with its date, orientation, location
	 * and size; returns its Uri, or null if it was not saved.
	 */
	public static Uri addImage(Context context, MediaClient mediaClient, String directory,
			String title, long dateTaken, Location location, int orientation, byte[] jpeg,
			int width, int height) throws RemoteException {
		File dir = new File(baseDirectory, directory);
		String name = title;
		for (int n = 1; new File(dir, name + ".jpg").exists(); n++) {
			name = title + "_" + n;
		}
		File file = new File(dir, name + ".jpg");
		// Makes the folder when getAvailableSpace has not already.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(jpeg);
		} catch (IOException e) {
			AppLog.error("MediaSaver", "Failed to write image", e);
			// Nothing is entered in the media store when the file is not written.
			return null;
		}
		// Nine values always, plus two with a location.
		ContentValues values = new ContentValues(11);
		values.put(MediaStore.Images.ImageColumns.TITLE, name);
		values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, file.getName());
		values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken);
		values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.ImageColumns.ORIENTATION, orientation);
		values.put(MediaStore.Images.ImageColumns.DATA, file.getPath());
		values.put(MediaStore.Images.ImageColumns.SIZE, jpeg.length);
		values.put(MediaStore.Images.ImageColumns.WIDTH, width);
		values.put(MediaStore.Images.ImageColumns.HEIGHT, height);
		if (location != null) {
			values.put(MediaStore.Images.ImageColumns.LATITUDE, location.getLatitude());
			values.put(MediaStore.Images.ImageColumns.LONGITUDE, location.getLongitude());
		}
		// A RemoteException reaches the caller with the file already written.
		return mediaClient.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}
}
