/*
 * Drives the merge service directly under Robolectric and checks what a merge leaves behind. One
 * helper builds a merge intent that lists two copies of a bundled clip. Another creates the
 * service, delivers that intent and lets time pass on a camera screen. The tests then check the
 * output file, the video row in that screen's media store, the posted notification and the
 * app-wide merge state. The failure test points the output at a missing folder, then replays the
 * intent saved in the failure notification once the folder exists.
 */
package com.dalsatro.remotecamera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

import com.dalsatro.remotecamera.CameraApp;
import com.dalsatro.remotecamera.R;
import com.dalsatro.remotecamera.VideoMergeService;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MergeServiceTest {

	private static Intent mergeIntent(String out) throws Exception {
		ArrayList<VideoCamera.VideoClip> clips = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			// Each clip is its own temp copy of the same resource at 1000 ms, so two add up to the
			// 2000 passed as the total length.
			File clip = File.createTempFile("clip", ".mp4");
			try (InputStream in = MergeServiceTest.class.getResourceAsStream("/clips/clip1.mp4")) {
				Files.copy(in, clip.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			clips.add(new VideoCamera.VideoClip(clip.getPath(), 1000));
		}
		return new Intent("com.dalsatro.remotecamera.intent.ACTION_MERGE_PAUSED_VIDEO")
				.setClass(RuntimeEnvironment.getApplication(), VideoMergeService.class)
				.putExtra("out_file_path", out).putParcelableArrayListExtra("file_list", clips)
				.putExtra("video_width", 64).putExtra("video_height", 48).putExtra("video_lenght", 2000);
	}

	private static Notification notification() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the notification posted with id 0, the one both tests treat as the merge result.
		return shadowOf(manager).getNotification(0);
	}

	private static ServiceController<VideoMergeService> run(Intent intent, CameraScreen screen) {
		ServiceController<VideoMergeService> service = Robolectric.buildService(VideoMergeService.class, intent).create();
		// onStartCommand is called by hand after create with start id 1. The state must already
		// read 2 before any time passes.
		service.get().onStartCommand(intent, 0, 1);
		assertEquals(2, CameraApp.getMergeState());
		// Lets 1500 ms pass on the screen so the merge can complete before the caller asserts.
		screen.run(1500);
		return service;
	}

	@Test
	public void theServiceMergesTheClipsNotifiesAndStops() throws Exception {
		CameraScreen screen = new CameraScreen();
		String out = MediaSaver.baseDirectory + "/Camera/merged.mp4";
		// The Camera folder must exist first; the failure test depends on its folder not existing.
		new File(out).getParentFile().mkdirs();
		ServiceController<VideoMergeService> service = run(mergeIntent(out), screen);

		assertTrue(new File(out).length() > 0);
		// The merged file is recorded as exactly one row in the external video table.
		assertEquals(1, screen.mediaStore.tables.get(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.getPath()).size());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.notification_title_merge_success),
				shadowOf(notification()).getContentTitle());
		// On success, the state ends at 3, no merge task is left and the service has stopped
		// itself.
		assertEquals(3, CameraApp.getMergeState());
		assertEquals(0, CameraApp.getMergeTaskCount());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void aFailedOutputOffersARetryThatRunsTheMergeAgain() throws Exception {
		CameraScreen screen = new CameraScreen();
		String out = MediaSaver.baseDirectory + "/missing-folder/merged.mp4";
		run(mergeIntent(out), screen);
		// On failure, the state is -1 and the notification's content intent holds the retry.
		assertEquals(-1, CameraApp.getMergeState());
		PendingIntent retry = notification().contentIntent;
		assertNotNull(retry);
		Intent again = shadowOf(retry).getSavedIntent();
		assertEquals("com.dalsatro.remotecamera.intent.ACTION_MERGE_PAUSED_VIDEO", again.getAction());

		// Creating the folder before the replay lets the retry succeed with the same output path.
		new File(out).getParentFile().mkdirs();
		run(again, screen);
		assertEquals(3, CameraApp.getMergeState());
		assertTrue(new File(out).length() > 0);
	}
}
