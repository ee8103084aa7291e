/*
 * Gives tests a metadata reader that works from a real mp4 file. Either setDataSource records a
 * file path, and each later extractMetadata or getFrameAtTime call parses that file again with
 * mp4parser, so a source must be set first.
 */
package com.dalsatro.remotecamera.device;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.io.FileDescriptor;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's media metadata reader, which Robolectric's lacks for files opened by
 * descriptor: it reads an mp4's length and frame size from the file, and gives a plain frame of
 * that size for any time.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowDeviceMediaMetadataRetriever {
	private String path;

	@Implementation
	protected void setDataSource(String path) {
		this.path = path;
	}

	@Implementation
	protected void setDataSource(FileDescriptor fd, long offset, long length) throws Exception {
		// Reads the descriptor's int through reflection and follows its /proc/self/fd link to the
		// file path. Offset and length are ignored, so the whole file is parsed.
		int number = ReflectionHelpers.getField(fd, "fd");
		path = Files.readSymbolicLink(Paths.get("/proc/self/fd/" + number)).toString();
	}

	private Movie movie() {
		try {
			return MovieCreator.build(path);
		} catch (Exception e) {
			// Wraps any parse failure.
			throw new IllegalArgumentException("not a video: " + path, e);
		}
	}

	@Implementation
	protected String extractMetadata(int key) {
		// Only duration is answered; every other key gives null.
		if (key != MediaMetadataRetriever.METADATA_KEY_DURATION) {
			return null;
		}
		long millis = 0;
		for (Track track : movie().getTracks()) {
			// Durations are in timescale units: 90000 units at timescale 90000 give
			// 90000*1000/90000 = 1000 ms. The longest track sets the result.
			millis = Math.max(millis, track.getDuration() * 1000 / track.getTrackMetaData().getTimescale());
		}
		return String.valueOf(millis);
	}

	@Implementation
	protected Bitmap getFrameAtTime(long timeUs, int option) {
		for (Track track : movie().getTracks()) {
			// The first track whose handler is vide sets the frame size. The timeUs and option
			// arguments are ignored.
			if ("vide".equals(track.getHandler())) {
				Bitmap frame = Bitmap.createBitmap((int) track.getTrackMetaData().getWidth(),
						(int) track.getTrackMetaData().getHeight(), Bitmap.Config.ARGB_8888);
				frame.eraseColor(Color.DKGRAY);
				return frame;
			}
		}
		return null;
	}

	@Implementation
	protected void release() {
	}
}
