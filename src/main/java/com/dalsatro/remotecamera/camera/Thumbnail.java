/*
 * Holds a bitmap, already turned upright, together with the Uri of the media it shows. It is built
 * in one of three ways: from a freshly taken JPEG, from the newest media-store entry of a folder,
 * or from the cache file that saveTo writes. The saved flag is true after saveTo has run and for
 * any thumbnail that loadFrom returns.
 */
package com.dalsatro.remotecamera.camera;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import com.dalsatro.remotecamera.b.AppLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/** The picture on the thumbnail button: the last saved picture or video, and its Uri. */
public class Thumbnail {
	private final Uri uri;
	private final Bitmap bitmap;
	private boolean saved;

	public Thumbnail(Uri uri, Bitmap bitmap, int orientation) {
		this.uri = uri;
		// The turn happens once here, so getBitmap is already upright and the cache file stores
		// the upright image; that is why loadFrom passes 0.
		this.bitmap = rotate(bitmap, orientation);
	}

	public Uri getUri() {
		return uri;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public boolean isSaved() {
		return saved;
	}

	/** Writes the Uri and the bitmap to the file, as loadFrom reads them. */
	public void saveTo(File file) {
		saveLastThumbnail(bitmap, uri, file);
		saved = true;
	}

	public static void saveLastThumbnail(Bitmap bitmap, Uri uri, File file) {
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			// File layout: the Uri through writeUTF (a two-byte length, then modified UTF-8), then
			// the JPEG at quality 90 up to the end; loadFrom reads them in the same order.
			out.writeUTF(uri.toString());
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			AppLog.error("Thumbnail", "Fail to store bitmap. path=" + file.getPath(), e);
		}
	}

	/** What saveTo wrote to the file, or null when there is none. */
	public static Thumbnail loadFrom(File file) {
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			Uri uri = Uri.parse(in.readUTF());
			// Decodes the rest of the stream as the image; data it cannot decode gives null.
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			if (bitmap == null) {
				return null;
			}
			Thumbnail thumbnail = new Thumbnail(uri, bitmap, 0);
			thumbnail.saved = true;
			return thumbnail;
		} catch (IOException e) {
			return null;
		}
	}

	/** The newest picture or video of the folder with the bucket id, or null. */
	public static Thumbnail getLastThumbnail(String directoryHash, MediaClient mediaClient) {
		Thumbnail last = null;
		// -1 lets any first row win; a later table replaces the pick only with a strictly newer
		// DATE_ADDED, so on a tie the image beats the video.
		long lastDate = -1;
		for (Uri table : new Uri[] {MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI}) {
			// Sorted newest first, so moveToFirst reaches the one candidate of each table; the
			// column indexes below follow this projection: 0 id, 1 path, 2 date, 3 orientation.
			Cursor cursor = mediaClient.getResolver().query(table, new String[] {
					MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
					MediaStore.MediaColumns.DATE_ADDED, MediaStore.Images.ImageColumns.ORIENTATION},
					MediaStore.Images.ImageColumns.BUCKET_ID + "=?", new String[] {directoryHash},
					MediaStore.MediaColumns.DATE_ADDED + " DESC");
			if (cursor == null) {
				continue;
			}
			if (cursor.moveToFirst() && cursor.getLong(2) > lastDate) {
				boolean video = table.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
				String path = cursor.getString(1);
				Bitmap bitmap = video ? createVideoThumbnail(path, 512) : decodeSampled(path);
				// A file that cannot be decoded keeps the earlier pick and lastDate, so the other
				// table may still win with an older entry.
				if (bitmap != null) {
					lastDate = cursor.getLong(2);
					last = new Thumbnail(Uri.withAppendedPath(table, cursor.getString(0)), bitmap,
							video ? 0 : cursor.getInt(3));
				}
			}
			cursor.close();
		}
		return last;
	}

	private static Bitmap decodeSampled(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Fixed sample of 8: a photo 4000 pixels wide decodes to 500.
		options.inSampleSize = 8;
		return BitmapFactory.decodeFile(path, options);
	}

	/** A frame of the video scaled to the width, or null when it cannot be read. */
	public static Bitmap createVideoThumbnail(String filePath, int targetWidth) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		Bitmap bitmap = null;
		try {
			retriever.setDataSource(filePath);
			bitmap = retriever.getFrameAtTime(-1);
		} catch (RuntimeException e) {
			AppLog.error("Thumbnail", "Fail to read video " + filePath, e);
		} finally {
			try {
				retriever.release();
			} catch (IOException | RuntimeException e) {
				AppLog.error("Thumbnail", "Fail to release retriever", e);
			}
		}
		// Frames no wider than the target come back as they are; they are never enlarged.
		if (bitmap == null || bitmap.getWidth() <= targetWidth) {
			return bitmap;
		}
		// Keeps the aspect ratio: a 1920x1080 frame with target 512 becomes 512x288.
		int height = Math.round(targetWidth * (float) bitmap.getHeight() / bitmap.getWidth());
		return Bitmap.createScaledBitmap(bitmap, targetWidth, height, true);
	}

	/** Decodes the JPEG at the sample size and turns it upright. */
	public static Thumbnail createThumbnail(byte[] jpeg, int orientation, int inSampleSize, Uri uri) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A sample size of 4 decodes a 4000x3000 JPEG to 1000x750 before the turn.
		options.inSampleSize = inSampleSize;
		Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
		return bitmap == null ? null : new Thumbnail(uri, bitmap, orientation);
	}

	private static Bitmap rotate(Bitmap bitmap, int orientation) {
		// Covers 0 and 360 and skips the copy; 90 swaps the sides, so 1000x750 becomes 750x1000.
		if (orientation % 360 == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.setRotate(orientation);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
