/*
 * Tests saving a picture and reading storage space. A JPEG carrying a rotate-90 EXIF tag is
 * written under the base directory, and a row with its path, orientation and latitude goes into
 * the test media store. Its thumbnail, upright, must survive saving and loading and be found again
 * as the last thumbnail of its bucket. Free space is reported for mounted storage and as negative
 * codes otherwise.
 */
package com.dalsatro.remotecamera.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaSaverTest {
	private Activity activity;
	private MediaStoreProvider mediaStore;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Registers the test provider under the media store authority, so inserts land in its
		// `tables`.
		mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	}

	/** A 400x300 JPEG whose EXIF says it is turned by 90 degrees. */
	private byte[] jpeg() throws Exception {
		// Compresses a blank bitmap, then writes it to a temporary file because `ExifInterface`
		// edits attributes in a file. The edited bytes are read back.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		File file = File.createTempFile("exif", ".jpg");
		Files.write(file.toPath(), out.toByteArray());
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		return Files.readAllBytes(file.toPath());
	}

	@Test
	public void aPictureIsSavedEnteredAndMadeIntoTheLastThumbnail() throws Exception {
		byte[] jpeg = jpeg();
		// The orientation is read back from the bytes alone.
		int orientation = ExifHelper.getOrientation(jpeg);
		assertEquals(90, orientation);
		Location location = new Location("gps");
		location.setLatitude(35.68);
		location.setLongitude(139.76);

		MediaClient client = new MediaClient(activity);
		// Writes the bytes to `Trip/IMG_1.jpg` under the base directory and enters them in the
		// media store.
		Uri uri = MediaSaver.addImage(activity, client, "Trip", "IMG_1", 1000L, location, orientation, jpeg, 400, 300);

		File saved = new File(MediaSaver.baseDirectory + "/Trip/IMG_1.jpg");
		assertArrayEquals(jpeg, Files.readAllBytes(saved.toPath()));
		// The provider keeps rows per content URI path, and this one is the first image row.
		ContentValues row = mediaStore.tables.get(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath()).get(0);
		assertEquals(saved.getPath(), row.getAsString(MediaStore.Images.ImageColumns.DATA));
		assertEquals(90, (int) row.getAsInteger(MediaStore.Images.ImageColumns.ORIENTATION));
		assertEquals(35.68, row.getAsDouble(MediaStore.Images.ImageColumns.LATITUDE), 1e-9);
		// The client remembers the URI of the last saved item.
		assertEquals(uri, client.getLastUri());

		// Upright, the thumbnail at sample size 4 is 75 wide and 100 high.
		Thumbnail thumbnail = Thumbnail.createThumbnail(jpeg, orientation, 4, uri);
		assertEquals(75, thumbnail.getBitmap().getWidth());
		// The thumbnail is saved to a file and loaded again, and must keep its URI and its upright
		// size.
		File lastThumb = new File(activity.getFilesDir(), "last_thumb");
		thumbnail.saveTo(lastThumb);
		Thumbnail loaded = Thumbnail.loadFrom(lastThumb);
		assertEquals(uri, loaded.getUri());
		assertEquals(100, loaded.getBitmap().getHeight());

		// The bucket id is the hash of the lowercased folder path, as the media store's bucket ids
		// are.
		String bucket = String.valueOf((MediaSaver.baseDirectory + "/Trip").toLowerCase().hashCode());
		// Only the id segment is compared, so the URI's other parts may differ.
		assertEquals(uri.getLastPathSegment(), Thumbnail.getLastThumbnail(bucket, client).getUri().getLastPathSegment());
	}

	@Test
	public void availableSpaceReportsFreeBytesOrTheStorageState() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers 100 blocks with 50 free and 40 available for the Camera folder, so a mounted
		// storage reports space.
		ShadowStatFs.registerStats(new File(MediaSaver.baseDirectory, "Camera"), 100, 50, 40);
		assertTrue(MediaSaver.getAvailableSpace("Camera") > 0);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_CHECKING);
		// While storage is being checked the result is -2, and when it is unmounted, -1.
		assertEquals(-2L, MediaSaver.getAvailableSpace("Camera"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertEquals(-1L, MediaSaver.getAvailableSpace("Camera"));
	}
}
