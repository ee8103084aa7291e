/*
 * Runs video jobs in the background: it merges the clips of a paused recording into one file, or
 * builds a stop-motion video by stretching frames. onStartCommand picks the mode from the intent
 * action, shows an in-progress notification, raises the shared merge task count in CameraApp and
 * starts a MergeThread. Each thread reads its clip list and output settings from the intent
 * extras, calls VideoFileUtils, registers the result with the media store, and replaces the
 * notification with the outcome. The thread that brings the task count to zero sets the final
 * merge state and stops the service.
 */
package com.dalsatro.remotecamera;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.dalsatro.remotecamera.camera.MediaClient;
import com.dalsatro.remotecamera.camera.VideoCamera;
import com.dalsatro.remotecamera.camera.VideoFileUtils;

import java.io.File;
import java.util.ArrayList;

/** 一時停止した動画の結合、ストップモーション動画の作成を行うサービス*/
public class VideoMergeService extends Service {
	/**
	 * Notification channel id used on Android 8 and later.
	 */
	private static final String CHANNEL_ID = "merge";

	@Override
	public IBinder onBind (Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand (Intent intent, final int flags, final int startId) {
		// A null intent is ignored, and START_NOT_STICKY keeps the system from recreating the
		// service just to deliver one.
		if (intent != null) {
			final String action = intent.getAction();
			// Mode 1 merges paused clips and mode 2 makes a stop-motion video; any other action
			// returns before a task is counted.
			int mode = 1;
			if ("com.dalsatro.remotecamera.intent.ACTION_MERGE_PAUSED_VIDEO".equals(action)) {
				mode = 1;
			} else if ("com.dalsatro.remotecamera.intent.ACTION_MAKE_STOPMOTION".equals(action)) {
				mode = 2;
			} else {
				// An unknown action stops handling right away; the merge state is reset and the
				// service stopped only when no merge is running.
				if (CameraApp.getMergeTaskCount() == 0) {
					CameraApp.setMergeState(0);
					stopSelf();
				}
				return Service.START_NOT_STICKY;
			}

			String title = getString(R.string.notification_title_merging);
			showNotification(title, null, null);

			// The count is raised before the thread starts, so a concurrent unknown action or a
			// finishing thread sees this job as running, and state 2 holds while any job runs.
			CameraApp.addMergeTaskCount(1);
			CameraApp.setMergeState(2);

			MergeThread mergeThread = new MergeThread(intent.getExtras(), mode);
			mergeThread.start();
		}
		return Service.START_NOT_STICKY;
	}

	/**
	 * Every call posts under id 0, so the outcome replaces the in-progress notice, and a later
	 * job's notice replaces an earlier one.
	 */
	private void showNotification (String title, String message, PendingIntent pendingIntent) {
		Notification notification;

		NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder b;
		// From Android 8 a notification is shown only through a channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating the channel on each call is harmless, because an existing id is only
			// updated.
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.notification_channel_merge), NotificationManager.IMPORTANCE_LOW));
			b = new Notification.Builder(getApplicationContext(), CHANNEL_ID);
		} else {
			b = new Notification.Builder(getApplicationContext());
		}
		if (pendingIntent != null) {
			b.setContentIntent(pendingIntent);
		}

		// A message gets expandable big text on Jelly Bean and later, and title plus one line of
		// text before that; without a message only the title is set.
		if (message != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				b.setStyle(new Notification.BigTextStyle().setBigContentTitle(title).bigText(message));
			} else {
				b.setContentTitle(title);
				b.setContentText(message);
			}
		} else {
			b.setContentTitle(title);
		}
		b.setSmallIcon(R.drawable.ic_launcher);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			notification = b.build();
		} else {
			notification = b.getNotification();
		}
		// AUTO_CANCEL removes the notification when it is tapped, e.g. after it opens the merged
		// video.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		nm.notify(0, notification);
	}

	private class MergeThread extends Thread {

		Bundle extras;
		int mode;

		public MergeThread (Bundle extras, int mode) {
			this.extras = extras;
			this.mode = mode;
		}

		/**
		 * Removes only paths that exist as regular files; a failed delete is ignored.
		 */
		private void deleteFiles (String[] files) {
			for (String filePath : files) {
				File file = new File(filePath);
				if (file.exists() && file.isFile()) {
					file.delete();
				}
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		public void run () {
			// Keys are read exactly as the caller writes them, including "video_lenght"; width,
			// height and length default to 0 when absent.
			ArrayList<VideoCamera.VideoClip> list = extras.getParcelableArrayList("file_list");
			String outFilePath = extras.getString("out_file_path");
			int width = extras.getInt("video_width", 0);
			int height = extras.getInt("video_height", 0);
			int length = extras.getInt("video_lenght", 0);
			Location location = extras.getParcelable("location");

			Context context = getApplicationContext();
			MediaClient client = new MediaClient(context);

			int num = list.size();
			String[] paths = new String[num];
			for (int i = 0; i < num; ++i) {
				paths[i] = list.get(i).path;
			}
			int result;
			if (mode == 2) {
				// The stretch factor defaults to 1 when missing.
				final int frameStretch = extras.getInt("frame_stretch", 1);
				result = VideoFileUtils.stretchVideos(paths, outFilePath, frameStretch);
			} else {
				result = VideoFileUtils.mergeVideos(paths, outFilePath);
			}

			int errorMsgId = 0;
			int titleId;
			PendingIntent pendingIntent = null;
			int resultCode;

			// result: 1 merged, 2 merge failed so clips are kept separately, 3 output failed and can be
			// retried, others failed with no message.
			if (result == 1) {
				// The source clips are deleted only after a successful merge; the output is then
				// added to the media store, and the notification opens it.
				deleteFiles(paths);
				Uri uri = VideoFileUtils.insertVideoUri(client, 2, outFilePath, width, height,
						length, location);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				pendingIntent = PendingIntent.getActivity(
					getApplicationContext(), 0, intent,
					PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				titleId = R.string.notification_title_merge_success;
				resultCode = 3;
			} else if (result == 2) {
				// 結合できなかった場合は各クリップを個別に保存する
				int index = 1;
				// Strips the extension and numbers each clip copy from 1, e.g. "/v/VID_x.mp4"
				// gives "/v/VID_x_1.mp4" and "/v/VID_x_2.mp4", each registered with its own clip
				// duration.
				String baseName = outFilePath.substring(0, outFilePath.lastIndexOf("."));
				for (VideoCamera.VideoClip clip : list) {
					String savePath = String.format("%s_%d.mp4", baseName, index++);
					VideoFileUtils.copyFile(clip.path, savePath, true);

					VideoFileUtils.insertVideoUri(client, 2, savePath, width, height,
						clip.duration, location);
				}
				// Jelly Bean and later get the longer message that fits the expanded notification;
				// older versions get the short form.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					errorMsgId = R.string.notification_message_merge_failed;
				} else {
					errorMsgId = R.string.notification_message_merge_failed_short;
				}
				titleId = R.string.notification_title_merge_failed;
				resultCode = -1;
			} else if (result == 3) {
				titleId = R.string.notification_title_merge_failed;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					errorMsgId = R.string.notification_message_merge_failed_output;
				} else {
					errorMsgId = R.string.notification_message_merge_failed_output_short;
				}
				// The retry intent carries the original action, so the service runs the same job again.
				Intent intent = new Intent(getApplicationContext(), VideoMergeService.class);
				intent.setAction(mode == 2 ? "com.dalsatro.remotecamera.intent.ACTION_MAKE_STOPMOTION"
						: "com.dalsatro.remotecamera.intent.ACTION_MERGE_PAUSED_VIDEO");
				// The full original extras go with it, so the retry works on the same clips and
				// output path; FLAG_UPDATE_CURRENT refreshes the extras of an earlier retry
				// intent.
				intent.putExtras(extras);
				pendingIntent = PendingIntent.getService(getApplicationContext(), 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				resultCode = -1;
			} else {
				titleId = R.string.notification_title_merge_failed;
				resultCode = -1;
			}

			String errorMessage = null;
			// Only results 2 and 3 carry a message; success and unknown failures show a title
			// alone.
			if (errorMsgId > 0) {
				errorMessage = getString(errorMsgId);
			}
			String title = getString(titleId);
			showNotification(title, errorMessage, pendingIntent);

			// Only the thread that brings the count to zero records its result code, 3 on success
			// or -1 on failure, and stops the service; with several jobs, the last one to finish
			// decides the final state.
			CameraApp.addMergeTaskCount(-1);
			if (CameraApp.getMergeTaskCount() == 0) {
				CameraApp.setMergeState(resultCode);
				stopSelf();
			}
		}
	}
}
