/*
 * Takes still pictures in a timed sequence. startSequence starts a SequenceThread that calls
 * camera.takePicture in a loop, and it allows only one capture in flight at a time. Between shots
 * it sleeps to an interval grid counted from recordStartTime, until the optional time limit passes
 * or a stop is requested. TakePictureCallback restarts the preview, passes the JPEG to imageSaver
 * and wakes the thread with notifyAll on the thread object; the two share the busy, running,
 * stopRequested and finishSent flags. Screen work is posted as SequenceHandler messages, and
 * stopSequenceThread must run before the thread is replaced and on pause.
 */
package com.dalsatro.remotecamera.camera;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.dalsatro.remotecamera.R;
import com.dalsatro.remotecamera.camera.setting.CameraSettings;
import com.dalsatro.remotecamera.camera.ui.IntervalSettingButton;
import com.dalsatro.remotecamera.camera.ui.IntervalSettingPopup;
import com.dalsatro.remotecamera.b.AppLog;
import com.dalsatro.remotecamera.b.ToastHelper;

import java.util.ArrayList;

/**
 * Camera mode that takes still pictures as a sequence.
 */
public class SequenceCameraMode extends CameraModeBase implements IntervalSettingPopup.OnIntervalSettingChangeListener {

    /**
     * Set only through onIntervalSet; when positive, the thread stops scheduling shots once the
     * next one would start at or after recordStartTime plus this value.
     */
    private long durationMs = 0;        // shooting time limit in ms, 0 for none
    private long intervalMs = 0; // millisecond of take interval
    /**
     * Reset to zero by startSequence and onIntervalSet and raised by onShotTaken; postCapture
     * plays the electronic shutter only when it is above zero.
     */
    private int shotCount;

    private long lastTakeTime; // DEBUG

    private IntervalSettingButton intervalSettingButton;


    /**
     * Created when the mode object is built, so its messages are handled on that thread's looper;
     * the capture thread and the picture callback post through it instead of touching views.
     */
    private final SequenceHandler handler = new SequenceHandler();

    private static final int FINISH_SHOT = 1;
    private static final int UPDATE_STATUS = 4;
    private static final int OFF_PREVIEW = 6;
    private static final int SEQUENCE_ERROR = 7;

    private int stillColor;
    private int sequenceColor;

    /**
     * Only one sequence thread is kept; startSequence stops any earlier one before it assigns a
     * new one, and stopSequenceThread sets this back to null.
     */
    private SequenceThread sequenceThread;
    private NullPictureCallback nullCallback = new NullPictureCallback();

    /**
	 * Creates the sequence shooting mode.
     *
	 * @param activity activity manages the application context.
	 */
    public SequenceCameraMode(Activity activity) {
        super(activity, false, null);
    }

    /**
     * Turns posted message codes into view and state changes on the handler's thread; unknown
     * codes are ignored.
     */
    private class SequenceHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case FINISH_SHOT:
                postCapture();
                break;
            case UPDATE_STATUS:
                updateStatusText(true);
                break;
            case 5: // a shot has been started
                previewFrame.setBorderHighlight(true);
                break;
            case OFF_PREVIEW:
            	previewFrame.setBorderHighlight(false);
                previewFrame.invalidate();
                break;
            case SEQUENCE_ERROR:
                previewFrame.highlightBorder();
                break;
            default:
                break;
            }
        }
    }


    /**
     * Builds text such as "00:03 | 00:07 @ 1s : 4": elapsed time while recording or when a limit
     * is set, the remaining time if there is a limit, the interval, then the shot count.
     */
    private String formatStatus(long duration) {
        // Rounds to the nearest whole second, e.g. 2600 ms gives 2.6, which rounds to 3 and
        // becomes 3000, so the elapsed and remaining parts always add up to the limit.
        long roundedDuration = Math.round(duration / 1000f) * 1000;

        StringBuilder builder = new StringBuilder();
        if (recordingState == 3 || durationMs > 0) {
            builder.append(TimeFormatter.format(roundedDuration, false));
        }

        if (durationMs > 0) {
            // Remaining time within the limit; it stops at zero when the rounded duration passes a
            // limit that is not a whole second.
            int remain = (int) Math.max(0, durationMs - roundedDuration);
            builder.append(" | ");
            builder.append(TimeFormatter.format(remain, false));
        }

        // Any interval under one second, including zero, is shown as the rapid-shooting label
        // instead of a number of seconds.
        if (intervalMs >= 1000) {
            builder.append(String.format(" @ %ds", intervalMs / 1000));
        } else {
            builder.append(" @" + getString2(R.string.rapid_shooting));
        }

        builder.append(String.format(" : %d", shotCount));
        return builder.toString();
    }


    /**
     * Passed as the raw-picture callback so only the JPEG callback does any work.
     */
    private final class NullPictureCallback implements Camera.PictureCallback {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // do nothing
        }
    }

    /**
     * One instance serves a whole sequence; the capture thread sets its flags before each
     * takePicture, and the camera callback reads and clears them.
     */
    protected class TakePictureCallback extends ShotBase {
        /**
         * True from just before takePicture until the JPEG arrives or takePicture throws; while it
         * is set, the capture thread waits instead of starting another shot.
         */
        boolean busy;
        boolean lastShot;
        int width;
        int height;
        /**
         * Planned start time of the following shot, used only in the log line of onPictureTaken.
         */
        long nextTime;
        SequenceThread sequenceThread;

        public TakePictureCallback(Location location, int width, int height,
                SequenceThread sequenceThread) {
            super(location);
            this.width = width;
            this.height = height;
            busy = false;
            lastShot = false;
            this.sequenceThread = sequenceThread;
        }

        @Override
        protected void onShotStarted() {
            lastCallbackTime = System.currentTimeMillis();
        }

        // Called when the JPEG data of a shot is available.
        @Override
        public void onPictureTaken(final byte[] jpegData, final Camera camera) {

            // Runs on the camera callback thread. The first callback of a sequence clears running,
            // which also stops the default shutter sound for the middle shots in run().
            long now = System.currentTimeMillis();
            AppLog.info("StillCameraActivity", "onPictureTaken  from take:" + (now - lastTakeTime) +
                            " next:" + (nextTime - now) + " is last:" + lastShot);

            // deactivate the frame
            handler.sendEmptyMessage(OFF_PREVIEW);

            if (sequenceThread.running) {
                sequenceThread.running = false;
                if ("electronic".equals(cameraSettings.getShutterSound()) && soundPlayer != null) {
                    soundPlayer.playShutter();
                }
            }

            // it is time to pause
            if (isPaused) {
                // When paused, the image is dropped and the preview is not restarted; busy is
                // still cleared and the thread woken so its loop does not block.
                busy = false;
                synchronized (sequenceThread) {
                    sequenceThread.notifyAll();
                }
                return;
            }

            onShotStarted();

            // restart the preview unless this was the last shot
            if (lastShot || sequenceThread.stopRequested) {
                // On the final or a stopped shot, FINISH_SHOT is sent from here because run()
                // skips its own sendFinish while busy is set; the preview stays off.
                sequenceThread.sendFinish();
            } else {
            	SequenceCameraMode.this.camera.startPreview();
            }

            busy = false;

            // save the photo
            imageSaver.saveImage(jpegData, location, width, height);
            // Wakes the capture thread if it is in wait(); the lock is the thread object, the same
            // monitor the loop synchronizes on.
            synchronized (sequenceThread) {
                sequenceThread.notifyAll();
            }
        }
    }


    /**
     * Holds the capture loop and the per-sequence state; it is created new for each sequence, so
     * finishSent starts false each time.
     */
    private class SequenceThread extends Thread {

        private TakePictureCallback pictureCallback;
        /**
         * Set by stopSequenceThread from another thread and checked at each stage of the loop and
         * by the callback to end the sequence after the shot in flight.
         */
        private boolean stopRequested;
        /**
         * True from loop start until the first JPEG callback, so it marks whether the first shot
         * has been delivered yet.
         */
        private boolean running;
        private boolean finishSent;

        private SequenceThread(Location location, int imageWidth, int imageHeight) {
            setName("SequenceThread");
            pictureCallback = new TakePictureCallback(location, imageWidth, imageHeight, this);
        }

        @Override
        public void run() {
            stopRequested = false;
            running = true;
            // Deadline for starting shots; with no limit it is Long.MAX_VALUE, so willNext stays
            // true until a stop is requested.
            long lastTime = (durationMs > 0) ? (recordStartTime + durationMs) : Long.MAX_VALUE;

            lastTakeTime = 0; // for debug

            while(true) {

                // Only one capture may be in flight: the loop blocks until onPictureTaken clears
                // busy and calls notifyAll on this thread object. busy is read again under the
                // lock, so a notify sent just before the wait is not missed.
                if (pictureCallback.busy && !stopRequested) {
                    synchronized (this) {
                        try {
                            AppLog.info("StillCameraActivity", "Waiting for pictureCallback will unlock");
                            if (pictureCallback.busy) {
                                wait();
                            }
                        } catch (InterruptedException e) {
                        }
                    }
                    continue;
                }

                // wait until the previous images are saved
                imageSaver.awaitSave();

                if (stopRequested) break;

                // decide whether another shot follows
                long next = System.currentTimeMillis() + intervalMs;
                boolean willNext = (lastTime > next);
                pictureCallback.lastShot = (!willNext);
                pictureCallback.nextTime = next;
                pictureCallback.busy = true;
                handler.sendEmptyMessage(5);

                long last = lastTakeTime;
                lastTakeTime = System.currentTimeMillis(); // for debug

                try {
                    AppLog.info("StillCameraActivity", "takePicture  from last take:" + (lastTakeTime - last) +
                                    " from last onTake:" + (lastTakeTime - lastCallbackTime));

                    ShutterSound callback = null;

                    // With the default sound setting, a ShutterSound callback is only given for
                    // the first shot and the last, so a long run does not click on every frame.
                    if ((running || pictureCallback.lastShot) &&
                            "default".equals(cameraSettings.getShutterSound()))  {
                        callback = new ShutterSound();
                    }

                    camera.takePicture(callback, nullCallback, null, pictureCallback);
                } catch (RuntimeException e) {
                    // If takePicture throws, the border is flagged, busy is cleared and the loop
                    // ends, so the finish step below still sends FINISH_SHOT.
                    handler.sendEmptyMessage(SEQUENCE_ERROR);
                    pictureCallback.busy = false;
                    willNext = false;
                }

                // A last shot ends the loop at once, without sleeping; its callback then sends the
                // finish message.
                if (!willNext) break;

                // sleep time
                if (intervalMs > 0) {
                    // Sleeps to the next multiple of intervalMs counted from recordStartTime,
                    // so drift does not pile up. Example: interval 1000, 2300 ms elapsed, sleep
                    // 1000 - 300 = 700.
                    long rest = System.currentTimeMillis() - recordStartTime;
                        // With intervalMs 0 this block is skipped, and the next shot waits only
                        // for the previous callback and for pending saves.
                        rest = intervalMs - (rest % intervalMs);
                    AppLog.info("StillCameraActivity", "Sleep while:" + rest);
                    try {
                        sleep(rest);
                    } catch (InterruptedException e) {
                    }
                } // end of sleep time

                if (stopRequested) break;
            }

            // If a picture is still pending, its callback sends FINISH_SHOT instead; sendFinish
            // sends it once, so postCapture runs only once.
            if (!pictureCallback.busy) {
                sendFinish();
            }
        }

        /**
         * Synchronized on the thread object with a one-time flag, because both the capture thread
         * and the camera callback thread may call it.
         */
        private synchronized void sendFinish() {
            if (!finishSent) {
                finishSent = true;
                handler.sendEmptyMessage(FINISH_SHOT);
            }
        }
    }


    private void onSequenceInit() {
    }


    /**
     * Blocks the caller until the capture thread exits. interrupt wakes it from sleep or wait, and
     * stopRequested makes it leave the loop; the thread may still send FINISH_SHOT after this
     * returns.
     */
    private void stopSequenceThread() {
        if (sequenceThread == null) return;

        if (sequenceThread.isAlive()) {
            sequenceThread.stopRequested = true;
            sequenceThread.interrupt();
            try {
                sequenceThread.join();
            } catch (InterruptedException e) {
            }
        }
        sequenceThread = null;
    }


    /**
     * Runs once per sequence from FINISH_SHOT: it restores the still-mode frame colour, turns the
     * preview off and marks capturing as ended.
     */
    private void postCapture() {
        previewFrame.setBackgroundColor(stillColor);
        previewFrame.setBorderHighlight(false);
        setPreviewEnabled(false);

        if (remoteController != null) {
            remoteController.setRunning(true);
        }
        updateCapturingState(false);

        if (soundPlayer != null && shotCount > 0) {
            if ("electronic".equals(cameraSettings.getShutterSound())) {
                soundPlayer.playShutter();
            }
        }

        AppLog.info("StillCameraActivity", "postCapure shotCount:" + shotCount);
    }


    private void updateIndicator() {
        if(recordingState == 3) {
            recordingTimeText.setCompoundDrawables(recordingIcon, null, null, null);
        } else {
            recordingTimeText.setCompoundDrawables(readyIcon, null, null, null);
        }
        updateStatusText(true);
    }


    /**
     * With repeat, it posts UPDATE_STATUS again every 100 ms while recording with a non-zero
     * interval, and each handled message schedules the next. onShotTaken passes false so it does
     * not start a second chain.
     */
    private void updateStatusText(boolean repeat) {
        long duration;
        if(recordingState == 3) {
            duration = System.currentTimeMillis() - recordStartTime;
            // Clamps to the limit so the elapsed time never shows past it and the remaining time
            // never goes below zero.
            if (durationMs > 0 && duration > durationMs) {
                duration = durationMs;
            }
        } else {
            duration = 0;
        }

        String text = formatStatus(duration);
        recordingTimeText.setText(text);

        if (repeat && recordingState == 3 && intervalMs > 0) {
            handler.sendEmptyMessageDelayed(UPDATE_STATUS, 100);
        }
    }


    @Override
    protected boolean isRecording() {
        return (recordingState == 3);
    }

    @Override
    protected void stopRecording() {
        AppLog.info("StillCameraActivity", "stopCapture shot count:" + shotCount);
        // Joins the capture thread on the calling thread before the controls are restored, so this
        // can wait for a pending sleep or wait to be interrupted.
        stopSequenceThread();
        keepScreenOn(true);
        headsetRemoteButton.setSettingButtonEnabled(true);
        if (displaySizeMode == 2) {
            preferenceButton.setVisibility(View.VISIBLE);
        }
        ToastHelper.showToast(getActivity2(), R.string.msg_stop_sequence_shooting,
                Toast.LENGTH_SHORT).show();
    }

    @Override
    protected boolean applyCameraParameters() {
        return super.applyCameraParameters();
    }


    @Override
    protected void onShotTaken() {
        shotCount++;
        updateStatusText(false);
    }


    @Override
    protected void onShotFinished() {
    }

    @Override
    public void onShutterClicked() {
        AppLog.info("StillCameraActivity", "onShutterButtonClick");
        // The shutter toggles: a press while recording stops the sequence; otherwise the base
        // class starts it.
        if (isRecording()) {
            stopRecording();
        } else {
            super.onShutterClicked();
        }
    }

    @Override
    protected String getDefaultFocusMode() {
        return getString2(R.string.pref_camera_focusmode_sequence_default);
    }

    @Override
    protected String getFocusModeKey() {
        return "pref_camera_focusmode_sequence_key";
    }

    @Override
    protected void setControlsEnabled(boolean enabled) {
        super.setControlsEnabled(enabled);
        if (zoomControl != null) {
            zoomControl.setEnabled(enabled);
            // Zoom is shown only in display size mode 2 while controls are enabled; otherwise it
            // stays hidden but keeps its enabled state.
            if (displaySizeMode == 2 && enabled) {
                zoomControl.setVisibility(View.VISIBLE);
            } else {
                zoomControl.setVisibility(View.INVISIBLE);
            }
        }
        if (cameraPicker != null) {
            cameraPicker.setEnabled(enabled);
        }
        if (flashIndicator != null) {
            flashIndicator.setEnabled(enabled);
        }
    }


    @Override
    public boolean startSequence() {

        // Nothing changes when preparation fails, and false tells the caller that no sequence
        // started.
        if (!prepareCapture()) {
            return false;
        }

        previewFrame.setBackgroundColor(sequenceColor);
        shotCount = 0;

        // Any earlier thread must end before the new one is stored, or two loops would call
        // takePicture at once.
        stopSequenceThread();

        // Location and picture size are read once and used for every image of this sequence.
        Location location = locationManager.getCurrentLocation();
        Camera.Size size = cameraParameters.getPictureSize();
        keepScreenOn(false);

        sequenceThread = new SequenceThread(location, size.width, size.height);
        sequenceThread.start();

        mSwitchingCamera = false;
        setRecordingState(3);

        updateIndicator();

        updateCapturingState(true);
        headsetRemoteButton.setSettingButtonEnabled(false);
        preferenceButton.setVisibility(View.INVISIBLE);

        return true;
    }


    @Override
    public void onIntervalSet(int duration, int interval) {
        // Both values are in milliseconds; changing them resets the shot count and refreshes the
        // indicator and status text.
        shotCount = 0;
        this.durationMs = duration; // ms
        this.intervalMs = interval; // ms
        updateIndicator();
    }


    @Override
    protected boolean onResume2() {
        if (super.onResume2()) {
            updateStatusText(false);
            return true;
        }
        return false;
    }


    @Override
    public void onResumeSetup() {
        super.onResumeSetup();
        if (settingButton != null) {
          settingButton.setEnabled(true);
        }

        shutterButton.setImageResource(R.drawable.btn_shutter_sequence);
        soundRemoteButton.setBackgroundDrawable(R.drawable.remote_controller_bk_sequence);
        headsetRemoteButton.setBackgroundDrawable(R.drawable.headset_button_bk_sequence);
        sequenceColor = getResources().getColor(R.color.sequence_shooting_frame_color);
        stillColor = getResources().getColor(R.color.still_camera_frame_color);
    }


    @Override
    public void onPauseCleanup() {
        stopSequenceThread();
        super.onPauseCleanup();
    }

    @Override
    protected void applyDisplaySize(int newState) {
        super.applyDisplaySize(newState);
        // Keeps the zoom control hidden while a sequence runs, even if the base layout made it
        // visible.
        if (recordingState == 3 && zoomControl != null) {
            zoomControl.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onShutterPressed() {
        if (isRecording()) {
            stopRecording();
            return false;
        }
        return super.onShutterPressed();
    }


    @Override
    protected void createRotatableViews() {
        super.createRotatableViews();
        // The interval button replaces the label in the views that rotate with the device.
        rotatableViews.remove(labelView);
        rotatableViews.add(intervalSettingButton);
    }

    @Override
    protected void initRecordingViews() {
        super.initRecordingViews();
        Resources res = getResources();
        recordingIcon = res.getDrawable(R.drawable.ic_recording_indicator);
        recordingIcon.setBounds(0, 0, recordingIcon.getIntrinsicWidth(),
                recordingIcon.getIntrinsicHeight());
        readyIcon = res.getDrawable(R.drawable.ic_recording_indicator_ready);
        // The ready icon gets the recording icon's size, so swapping the two icons does not move
        // the status text.
        readyIcon.setBounds(0, 0, recordingIcon.getIntrinsicWidth(),
                recordingIcon.getIntrinsicHeight());

        int color = getResources().getColor(R.color.sequence_shooting_icon_color);
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);

        recordingIcon.setColorFilter(colorFilter);
        readyIcon.setColorFilter(colorFilter);

        recordingTimeText.setCompoundDrawables(readyIcon, null, null, null);
    	recordingTimeText.setVisibility(View.VISIBLE);
    }


    @Override
    protected void loadCameraParameters() {

        // If the manager returns no parameters, the ones already held are kept.
        Camera.Parameters newParameters = CameraManager.getInstance().getParameters();
        if (newParameters != null) {
            cameraParameters = newParameters;
        }

        CameraSettings settings = new CameraSettings(getAppContext(),
                cameraParameters, CameraManager.getInstance().getCameraInfos());
        preferenceGroup = settings.load(R.xml.camera_preferences);

        // Flash choices in the loaded preferences are limited to on and off for this mode.
        ArrayList<String> flashValues = new ArrayList<String>(2);
        flashValues.add(Parameters.FLASH_MODE_ON);
        flashValues.add(Parameters.FLASH_MODE_OFF);


        settings.restrictEntries(preferenceGroup,
                preferenceGroup.findPreference("pref_camera_flashmode_key"),
                flashValues);

        // Scene mode is written as auto to the stored preferences each time parameters are loaded,
        // so any earlier choice is replaced.
        preferenceStore.edit().putString("pref_camera_scenemode_key",
                Parameters.SCENE_MODE_AUTO).commit();
    }

    @Override
    protected boolean supportsSequence() {
        return true;
    }

    @Override
    protected void initIndicators() {
        super.initIndicators();
        onSequenceInit();

        intervalSettingButton = (IntervalSettingButton)findViewById2(R.id.interval_setting_button);
        // The interval button starts at a 1 s interval and a 10 s limit, and this mode receives its
        // change events.
        intervalSettingButton.show(1000, 10000, this);

        // The label is hidden and its place in the control list is taken by the interval button.
        labelView.setVisibility(View.GONE);
        controlButtons.remove(labelView);
        controlButtons.add(intervalSettingButton);
    }
}
