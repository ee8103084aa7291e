package com.dalsatro.remotecamera.device;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Stand-in for the device's video encoder, which Robolectric's recorder lacks: it keeps the
 * time-lapse capture rate, a recording with a time limit reports the limit reached (in video time), and a stopped recording leaves a real one-second mp4 clip
 * (video and sound) at the output path.
 */
@Implements(MediaRecorder.class)
public class ShadowDeviceMediaRecorder extends ShadowMediaRecorder {
	@RealObject
	private MediaRecorder recorder;
	private int limitMs;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Reports the max-duration info with extra 0; nothing happens if no listener is set.
	 */
	private final Runnable limitReached = () -> {
		MediaRecorder.OnInfoListener listener = getInfoListener();
		if (listener != null) {
			listener.onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
		}
	};

	private double captureRate;

	/** The time-lapse capture rate set through the recorder's parameters, 0 for none. */
	public double getCaptureRate() {
		return captureRate;
	}

	@Implementation
	protected void setParameter(String nameValuePair) {
		// Only time-lapse-fps is kept and other parameters are dropped; a value that is not a
		// number throws NumberFormatException.
		if (nameValuePair.startsWith("time-lapse-fps=")) {
			captureRate = Double.parseDouble(nameValuePair.substring("time-lapse-fps=".length()));
		}
	}

	@Implementation
	protected void setMaxDuration(int maxDurationMs) {
		// A limit of 0 or less means none, since start then schedules nothing.
		limitMs = maxDurationMs;
	}

	@Override
	@Implementation
	protected void start() {
		super.start();
		// A time-lapse limit counts video time, which passes slower than capture time.
		if (limitMs > 0) {
			// For example, a 10000 ms limit at 30 fps video and 1 fps capture fires after 300000
			// ms.
			handler.postDelayed(limitReached, captureRate > 0
					? (long) (limitMs * getVideoFrameRate() / captureRate) : limitMs);
		}
	}

	@Override
	@Implementation
	protected void stop() {
		super.stop();
		// Cancels a pending limit so that it cannot fire after stop.
		handler.removeCallbacks(limitReached);
		if (getOutputPath() != null) {
			// Whatever was recorded, the output becomes a copy of the bundled clip, and any
			// existing file there is replaced.
			try (InputStream clip = ShadowDeviceMediaRecorder.class.getResourceAsStream("/clips/clip1.mp4")) {
				Files.copy(clip, Paths.get(getOutputPath()), StandardCopyOption.REPLACE_EXISTING);
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
