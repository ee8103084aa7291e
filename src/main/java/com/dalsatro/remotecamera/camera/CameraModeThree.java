/*
 * Runs the video camera in time-lapse mode, where the recorder captures one frame every
 * frameIntervalMs. The shown time, the remaining time and the automatic stop all convert between
 * real capture time and the shorter video length through toCaptureTime and toVideoDuration.
 * maxDuration holds the video-length limit kept in preferenceStore, and 0 means no limit. When a
 * limit is set, startVideoRecording starts a RecordStopper thread that posts message 7 to the
 * handler once the capture time runs out. stopVideoRecording ends that thread before the base
 * class stops.
 */
package com.dalsatro.remotecamera.camera;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import com.dalsatro.remotecamera.R;
import com.dalsatro.remotecamera.camera.ui.TimelapseSettingButton;
import com.dalsatro.remotecamera.camera.ui.TimelapseSettingPopup;
import com.dalsatro.remotecamera.b.AppLog;

public class CameraModeThree extends VideoCamera implements
		TimelapseSettingPopup.OnTimelapseSettingChangeListener {
	private TimelapseSettingButton lapseSettingButton;
	private int frameIntervalMs = 1000;

	private RecordStopper stopperThread;

	public CameraModeThree(Activity activity) {
		super(activity);
	}

	@Override
	protected VideoRecorder createRecorder() {
		return new TimelapseCaptureStep();
	}

	protected class TimelapseCaptureStep extends VideoRecorder {

		protected TimelapseCaptureStep() {
		}

		@Override
		protected void configureRecorder() {
			super.configureRecorder();
			// Frames per second is 1000 divided by the interval, so 500 ms gives 2.0 and 2000 ms
			// gives 0.5.
			mediaRecorder.setCaptureRate(1000.0 / frameIntervalMs);
		}

		@Override
		protected long getTotalDuration() {
			return toCaptureTime(totalDuration);
		}
	}

	private void stopRecordStopper() {
		if (stopperThread != null) {
			if (stopperThread.isAlive()) {
				stopperThread.interrupt();
				try {
					// Joining makes sure the polling thread has ended before recording stops. If
					// the caller is interrupted while waiting, it stops waiting, and the field is
					// still cleared.
					stopperThread.join();
				} catch (InterruptedException ex) {
				}
			}

			stopperThread = null;
		}

	}

	private void loadLapseSettings() {
		this.maxDuration = preferenceStore.getInt("pref_lapse_video_duration",
				180000);

		originalDuration = maxDuration;

		String defaultInterval = getString2(R.string.pref_video_time_lapse_frame_interval_default);
		// The interval is stored as a string, so a non-numeric stored value makes parseInt throw
		// NumberFormatException.
		frameIntervalMs = Integer
				.parseInt(preferenceStore
						.getString("pref_video_time_lapse_frame_interval_key",
								defaultInterval));

	}

	private long toVideoDuration(long captureDuration) {
		double duration = captureDuration;
		double interval = frameIntervalMs;
		// Converts capture time to video length. 180000 ms captured at a 1000 ms interval is 180
		// frames, which plays for 6000 ms at 30 fps.
		return (long) (duration / interval / videoProfile.videoFrameRate * 1000.0);
	}

	private void saveLapseSettings(long interval, int duration, int lapseSetting) {
		preferenceStore
				.edit()
				.putString("pref_video_time_lapse_frame_interval_key",
						String.valueOf(interval))
				.putInt("pref_lapse_video_duration", duration)
				.putInt("pref_lapse_setting_mode", lapseSetting).commit();
	}

	@Override
	protected boolean hasTimeForSnapshot() {
		long captureTime = toCaptureTime(maxDuration);
		if (captureTime != 0L) {
			// A snapshot is refused when under 2000 ms of capture time is left: a 180000 ms
			// capture with 179000 ms elapsed leaves 1000 ms and returns false. A limit of 0 gives
			// captureTime 0, so the snapshot is always allowed.
			long minRemaining = 2000L;
			long now = SystemClock.uptimeMillis();
			long startTime = recordStartTime;
			if (captureTime - (now - startTime) < minRemaining)
				return false;
		}
		return true;
	}

	@Override
	protected boolean shouldSkipStop() {
		return false;
	}

	@Override
	protected void stopVideoRecording() {
		stopRecordStopper();
		super.stopVideoRecording();
	}

	@Override
	protected void showPausedControls() {
		super.showPausedControls();

		lapseSettingButton.setVisibility(View.GONE);
	}

	@Override
	protected String formatElapsedTime(long realElapsedTime) {
		// Both values are treated as video lengths and are turned into capture time below.
		long totalDuration = maxDuration + this.recorder.totalDuration;
		long videoDuration = toVideoDuration(realElapsedTime);
		StringBuilder strBuf = new StringBuilder();
		if (recording || originalDuration > 0 || this.recorder.totalDuration > 0) {
			strBuf.append(TimeFormatter.format(videoDuration, true));
		}

		if (maxDuration > 0) {
			// Remaining capture time, clamped at 0 once the elapsed time passes the limit.
			int duration = (int) (toCaptureTime(totalDuration) - realElapsedTime);
			int remaining = duration < 0 ? 0 : duration;
			strBuf.append(" | ");
			strBuf.append(TimeFormatter.format(remaining, false));
		} else {
			// Without a limit, the interval is shown in seconds instead, so 2000 ms becomes " @
			// 2.00". The decimal mark follows the default locale.
			strBuf.append(String.format(" @ %.2f",
					frameIntervalMs / 1000.0F));
		}
		return strBuf.toString();
	}

	public void onSettingChanged(long interval, int duration, int lapseSetting) {
		frameIntervalMs = (int) interval;
		maxDuration = duration;
		originalDuration = maxDuration;

		saveLapseSettings(frameIntervalMs, maxDuration, lapseSetting);

		updateIndicators();
	}

	private long toCaptureTime(long videoDuration) {
		float frameRate = videoProfile.videoFrameRate;
		float seconds = videoDuration / 1000.0F;

		// Inverse of toVideoDuration, rounded to whole frames. 6000 ms of video at 30 fps is 180
		// frames, and 180 times a 1000 ms interval gives 180000 ms.
		return frameIntervalMs * (long) Math.round(seconds * frameRate);
	}

	@Override
	protected boolean onCameraOpened(int cameraId, Camera camera) {
		if (super.onCameraOpened(cameraId, camera)) {
			updateRecordingControls(false);
			return true;
		}

		return false;
	}

	@Override
	protected void updateShutterIcon(boolean recordingOn) {
		// The pause icon appears only while recording with pause enabled, and on non-tablets it is
		// fitted centred. Every other case stretches the time-lapse shutter icon.
		if (recordingOn) {
			if (isPauseEnabled()) {
				shutterButton
						.setImageResource(R.drawable.shutter_button_pause_timelapse);
				if (TimeFormatter.isTablet()) {
					shutterButton.setScaleType(ImageView.ScaleType.FIT_XY);
				} else {
					shutterButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
				}
			} else {
				shutterButton.setImageResource(R.drawable.btn_shutter_timelapse);
				shutterButton.setScaleType(ImageView.ScaleType.FIT_XY);
			}
		} else {
			shutterButton.setImageResource(R.drawable.btn_shutter_timelapse);
			shutterButton.setScaleType(ImageView.ScaleType.FIT_XY);
		}
	}

	@Override
	protected boolean startVideoRecording() {
		if (super.startVideoRecording()) {
			// Any stopper left from an earlier recording is ended first. With maxDuration 0 no new
			// stopper starts, and recording runs until it is stopped by hand.
			stopRecordStopper();
			if (maxDuration > 0) {
				stopperThread = new RecordStopper();
				stopperThread.start();
			}
			return true;
		}

		return false;
	}

	@Override
	protected boolean isAudioRecorded() {
		return false;
	}

	@Override
	protected void showUnlimitedIndicator() {
		recordingTimeText.setCompoundDrawables(readyIcon, null, null,
				null);
	}

	@Override
	protected boolean isTimeShown() {
		return true;
	}

	@Override
	protected long getTimeUpdateInterval() {
		// The time updates once per frame interval but no faster than every 100 ms: a 50 ms
		// interval gives 100, and 2000 ms gives 2000.
		return Math.max(100, frameIntervalMs);
	}

	@Override
	protected void showIdleControls() {
		super.showIdleControls();

		timerButton.setVisibility(View.GONE);

		lapseSettingButton.setVisibility(View.VISIBLE);
		lapseSettingButton.setEnabled(true);
	}

	@Override
	protected void loadVideoSettings() {
		super.loadVideoSettings();
		loadLapseSettings();
	}

	@Override
	protected boolean onResume2() {
		if (super.onResume2()) {
			shutterButton
					.setImageResource(R.drawable.btn_shutter_timelapse);
			soundRemoteButton
					.setBackgroundDrawable(R.drawable.remote_controller_bk_timelapse);

			headsetRemoteButton
					.setBackgroundDrawable(R.drawable.headset_button_bk_timelapse);
			
			
			return true;
		}

		return false;
	}

	@Override
	protected void updateVideoProfile(int quality) {
		super.updateVideoProfile(quality + 1000);
	}

	@Override
	protected void createRotatableViews() {
		super.createRotatableViews();
		rotatableViews.add(lapseSettingButton);
	}

	
	@Override
	protected void initRecordingViews() {
		super.initRecordingViews();

		int color = getResources().getColor(
				R.color.recording_lapse_icon_color);
		
		PorterDuffColorFilter filter = new PorterDuffColorFilter(
				color, PorterDuff.Mode.SRC_IN);
		// SRC_IN keeps each icon's alpha shape and fills it with the lapse colour.
		recordingIcon.setColorFilter(filter);
		readyIcon.setColorFilter(filter);
	}

	@Override
	protected boolean isRecordingTime() {
		return true;
	}

	@Override
	protected void initIndicators() {
		super.initIndicators();
		// Loaded here too because the values computed below need maxDuration and frameIntervalMs
		// before the button is configured.
		loadLapseSettings();

		lapseSettingButton = (TimelapseSettingButton) findViewById2(R.id.lapse_setting_button);

		long minVideoDuration;
		long captureDuration = maxDuration;
		// With no limit, 180000 ms of capture time is offered, but never less than 1000 ms of
		// video. At a 10000 ms interval and 30 fps, 180000 ms yields only 600 ms of video, so the
		// minimum becomes 1000 ms and the capture time becomes 10000 × 30 = 300000 ms.
		if (captureDuration == 0) {
			captureDuration = 180000;
			minVideoDuration = toVideoDuration(captureDuration);
			if (minVideoDuration < 1000) {
				minVideoDuration = 1000;
				captureDuration = toCaptureTime(minVideoDuration);
			}
		} else {
			// With a limit, the limit is the video length and the capture time comes from it:
			// 10000 ms at 30 fps and a 1000 ms interval gives 300000 ms.
			minVideoDuration = captureDuration;
			captureDuration = toCaptureTime(captureDuration);
		}

		int lapseSetting = preferenceStore.getInt("pref_lapse_setting_mode", 1);
		lapseSettingButton.configure(captureDuration, minVideoDuration,
				videoProfile.videoFrameRate, lapseSetting, this);

		controlButtons.add(lapseSettingButton);
		timerButton.setVisibility(View.GONE);
		controlButtons.remove(timerButton);
	}

	private class RecordStopper extends Thread {
		private RecordStopper() {
			setName("RecordStopperThread");
		}

		/**
		 * Polls until the capture time is used up, or until interrupted by stopRecordStopper.
		 */
		public void run() {
			// The limit is read once, so changing it during recording does not move this deadline.
			long captureTime = toCaptureTime(maxDuration);
			while (recording) {
				long rest = captureTime - (SystemClock.uptimeMillis() - recordStartTime);
				if (rest <= 0L) {
					// time is up: let the activity stop the recording
					handler.sendEmptyMessage(7);
					break;
				}
				AppLog.info("LapseCameraActivity", "RecordStopperThread rest:"
						+ rest);
				// Sleeps half the remaining time, then in 100 ms steps once under a second is
				// left. With 8000 ms left it sleeps 4000, 2000, 1000 and 500 ms, then 100 ms each
				// time. The loop also ends if recording is cleared.
				long cost = 1000L;
				if (rest < cost)
					cost = 100L;
				else
					cost = rest / 2;
				try {
					sleep(cost);
				} catch (InterruptedException exception) {
					break;
				}
			}
		}
	}
}
