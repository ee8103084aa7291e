/*
 * Checks the video merging and stop-motion stretching helpers against two small MP4 clips, which
 * are copied from test resources into a temporary folder for each test. Each test writes its
 * output next to the clips and reopens it with mp4parser's MovieCreator. It then inspects the
 * video and sound tracks, found by handler type. A missing or unreadable input must give the
 * no-track result code.
 */
package com.dalsatro.remotecamera.camera;

import static org.junit.Assert.assertEquals;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VideoFileUtilsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Two one-second clips of 10 video frames with AAC sound, made with ffmpeg. */
	private String clip(int n) throws Exception {
		// The resource is copied into the JUnit temporary folder so the helpers receive real file
		// paths, and the rule deletes them after each test.
		File file = folder.newFile("clip" + n + ".mp4");
		try (InputStream in = getClass().getResourceAsStream("/clips/clip" + n + ".mp4")) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file.getPath();
	}

	/**
	 * Returns the first track whose handler matches, such as "vide" or "soun", or null if none
	 * does. A missing track therefore fails the caller with a NullPointerException rather than a
	 * plain assertion message.
	 */
	private static Track track(Movie movie, String handler) {
		for (Track track : movie.getTracks()) {
			if (handler.equals(track.getHandler())) {
				return track;
			}
		}
		return null;
	}

	private static double seconds(Track track) {
		// Track duration is counted in timescale units, so dividing by the timescale gives
		// seconds. For example, 20000 units at a timescale of 10000 is 2.0 s.
		return (double) track.getDuration() / track.getTrackMetaData().getTimescale();
	}

	@Test
	public void mergedClipsKeepVideoAndSoundForTheirSummedLength() throws Exception {
		String out = new File(folder.getRoot(), "merged.mp4").getPath();
		assertEquals(VideoFileUtils.RESULT_SUCCESS, VideoFileUtils.mergeVideos(new String[] {clip(1), clip(2)}, out));

		Movie merged = MovieCreator.build(out);
		// Ten frames per clip, so two merged clips give 20 video samples.
		assertEquals(20, track(merged, "vide").getSamples().size());
		assertEquals(2.0, seconds(track(merged, "vide")), 0.05);
		// Each AAC clip carries a little encoder padding past its second.
		assertEquals(2.0, seconds(track(merged, "soun")), 0.3);
	}

	@Test
	public void stopMotionRepeatsEachClipsFirstFrameByTheStretch() throws Exception {
		String out = new File(folder.getRoot(), "stopmotion.mp4").getPath();
		assertEquals(VideoFileUtils.RESULT_SUCCESS, VideoFileUtils.stretchVideos(new String[] {clip(1), clip(2)}, out, 3));
		// Each clip's first frame is repeated by the stretch of 3, so two clips give 2 × 3 = 6
		// video samples.
		assertEquals(6, track(MovieCreator.build(out), "vide").getSamples().size());
	}

	@Test
	public void aMissingOrBrokenClipFailsTheMerge() throws Exception {
		String out = new File(folder.getRoot(), "merged.mp4").getPath();
		File broken = folder.newFile("broken.mp4");
		Files.write(broken.toPath(), new byte[] {1, 2, 3});
		assertEquals(VideoFileUtils.RESULT_NO_TRACK,
				VideoFileUtils.mergeVideos(new String[] {clip(1), folder.getRoot() + "/missing.mp4"}, out));
		assertEquals(VideoFileUtils.RESULT_NO_TRACK,
				VideoFileUtils.stretchVideos(new String[] {broken.getPath()}, out, 2));
	}
}
