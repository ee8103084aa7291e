/*
 * Records stop-motion video as a series of short clips, each stopped on its own after a set time.
 * startVideoRecording starts a RecordStopperThread that polls the uptime clock and sends message 7
 * to the shared handler once 1500 ms have passed since recordStartTime. Clip count and the stored
 * frame stretch give the shown playback time and the per-clip duration. Merge and preview intents
 * carry the stretch and frame rate, and StopmotionRecorder changes the capture rate, the max
 * duration and the ghost image.
 */
package com.dalsatro.remotecamera.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.dalsatro.remotecamera.R;
import com.dalsatro.remotecamera.camera.ui.StopmotionSettingButton;
import com.dalsatro.remotecamera.camera.ui.StopmotionSettingPopup;
import com.dalsatro.remotecamera.b.AppLog;

/**
 * Video capture mode for stop motion.
 */
public class StopmotionCameraMode extends VideoCamera implements StopmotionSettingPopup.ValueListener{

    private StopmotionSettingButton stopmotionSettingButton;

    /**
     * Frame stretch used for playback length, loaded from preferences under pref_stopmotion_frame
     * with 6 as the default and changed through onValueConfirmed.
     */
    private int frameStretch = 6;

    private RecordStopperThread recordStopperThread;

    public StopmotionCameraMode(Activity activity) {
        super(activity);
    }

    private void initStopmotionButton() {
        int fps = videoProfile.videoFrameRate;
        // The stretch is read again each time the camera opens, so a value saved earlier is
        // restored before the button is configured.
        frameStretch = preferenceStore.getInt("pref_stopmotion_frame", 6);
        stopmotionSettingButton.configure((ViewGroup)findViewById2(R.id.frame_layout),
                fps, frameStretch, this);
    }


    /**
     * Interrupting makes the stopper thread leave its sleep and exit; with wait the caller also
     * blocks until it has ended.
     */
    private void stopRecordStopper(boolean wait) {
        if (recordStopperThread != null) {
            if (recordStopperThread.isAlive()) {
                recordStopperThread.interrupt();
                if (wait) {
                    try {
                        recordStopperThread.join();
                    } catch (InterruptedException e) {
                    }
                }
            }
            recordStopperThread = null;
        }
    }

    /**
     * Saves the selected frame stretch.
     */
    private void saveFrameStretch(int frameStretch) {
        preferenceStore.edit().putInt("pref_stopmotion_frame", frameStretch).commit();
    }


    /**
     * Integer math, truncated toward zero: a stretch of 6, 10 clips and 30 fps give 6*10*1000/30 =
     * 2000 ms.
     */
    private long frameDurationMs(int frameCount) {
        return frameStretch * frameCount * 1000 / videoProfile.videoFrameRate;
    }


    @Override
    protected VideoRecorder createRecorder() {
        return new StopmotionRecorder();
    }

    @Override
    public void onShutterClicked() {
        // Clicks while a clip is recording are ignored, so only the stopper thread's message ends
        // the clip.
        if (!recording) {
            super.onShutterClicked();
        }
    }


    @Override
    protected boolean shouldSkipStop() {
        return false;
    }


    @Override
    protected void stopVideoRecording() {
        // Does not join the stopper, so stopping does not block on its 100 ms sleep.
        stopRecordStopper(false);
        super.stopVideoRecording();
    }

    @Override
    protected void showPausedControls() {
        super.showPausedControls();
        stopmotionSettingButton.setVisibility(View.GONE);
        timerResetButton.setVisibility(View.GONE);
    }

    @Override
    protected String formatElapsedTime(long elapsedMillis) {
        // Shows the playback length from the clip count instead of the wall-clock time, e.g.
        // "00:02 : 10" for 10 clips at stretch 6 and 30 fps.
        int frameCount = recorder.getClipCount();
        return TimeFormatter.format(frameDurationMs(frameCount), true) + " : " + frameCount;
    }


    @Override
    protected boolean onCameraOpened(int cameraId, Camera camera) {
        if (super.onCameraOpened(cameraId, camera)) {
            initStopmotionButton();
            updateIndicators();
            return true;
        }
        return false;
    }


    @Override
    protected void updateShutterIcon(boolean recordingOn) {
    }


    @Override
    protected boolean startVideoRecording() {
        if (super.startVideoRecording()) {
            // The previous stopper is joined before a new one starts, so only one thread watches
            // the current clip.
            stopRecordStopper(true);
            recordStopperThread = new RecordStopperThread();
            recordStopperThread.start();
            return true;
        }
        return false;
    }


    @Override
    protected void showUnlimitedIndicator() {
        recordingTimeText.setCompoundDrawables(readyIcon, null, null, null);
    }

    @Override
    protected boolean isPauseEnabled() {
        return true;
    }


    @Override
    protected boolean isGhostImageEnabled() {
        return true;
    }


    @Override
    protected Intent createPreviewIntent() {
        Intent intent = super.createPreviewIntent();
        // The preview gets video type 2 together with the stretch and frame rate, so it can play
        // the clips at the stop-motion speed.
        intent.putExtra("video_type", 2);
        intent.putExtra("stopmotion_stretch", frameStretch);
        intent.putExtra("stopmotion_fps", videoProfile.videoFrameRate);
        return intent;
    }


    @Override
    protected void updateRemoteAfterStop() {
        if (remoteController != null) {
            remoteController.setRunning(true);
        }
    }


    @Override
    protected Intent createMergeIntent() {
        Intent intent = super.createMergeIntent();
        // A merge uses the stop-motion action and passes the frame stretch.
        intent.setAction("com.dalsatro.remotecamera.intent.ACTION_MAKE_STOPMOTION");
        intent.putExtra("frame_stretch", frameStretch);
        return intent;
    }


    @Override
    protected void showDeleteClipDialog() {
        progressPopup.showDialog(getString2(R.string.confirm_delete_pausedvideo_dialog_title),
                getString2(R.string.confirm_delete_stopmotion_dialog_message),
                getString2(R.string.confirm_delete_pausedvideo_dialog_delete), new Runnable() {
                    @Override
                    public void run() {
                        deleteLastClip();
                    }
                },
                getString2(R.string.confirm_delete_pausedvideo_dialog_cancel), null);
    }


    @Override
    protected void showIdleControls() {
        super.showIdleControls();
        if (displaySizeMode == 2) {
            stopmotionSettingButton.setVisibility(View.VISIBLE);
        }
        stopmotionSettingButton.setEnabled(true);
    }


    @Override
    protected void loadVideoSettings() {
        super.loadVideoSettings();
        // Both limits start at 210 for each load; setRecorderMaxDuration may raise maxDuration
        // later.
        maxDuration = 210;
        originalDuration = 210;
    }


    @Override
    protected int getClipDuration(String path) {
        // Every clip gets the same duration whatever its path: at stretch 6 and 30 fps that is
        // 6*1000/30 = 200 ms.
        return frameStretch * 1000 / videoProfile.videoFrameRate;
    }


    @Override
    protected boolean onResume2() {
        if (super.onResume2()) {

            shutterButton.setImageResource(R.drawable.btn_shutter_stopmotion);

            soundRemoteButton.setBackgroundDrawable(R.drawable.remote_controller_bk_stopmotion);
            headsetRemoteButton.setBackgroundDrawable(R.drawable.headset_button_bk_stopmotion);

            commitButton.setImageResource(R.drawable.shutter_button_commit_stopmotion);
            cancelButton.setImageResource(R.drawable.shutter_button_cancel_stopmotion);

            return true;
        }
        return false;
    }


    @Override
    protected void applyDisplaySize(int newState) {
        super.applyDisplaySize(newState);
        timerResetButton.setVisibility(View.GONE);
    }

    @Override
    public void onValueConfirmed(int value) {
        // Used right away for later durations and saved, so it is kept after the camera reopens.
        this.frameStretch = value;
        saveFrameStretch(value);
        updateIndicators();
    }

    @Override
    protected void createRotatableViews() {
        super.createRotatableViews();
        rotatableViews.add(stopmotionSettingButton);
    }

    @Override
    protected void initRecordingViews() {
        super.initRecordingViews();

        int color = getResources().getColor(R.color.recording_stopmotion_icon_color);
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);

        recordingIcon.setColorFilter(colorFilter);
        readyIcon.setColorFilter(colorFilter);
    }

    @Override
    protected void initIndicators() {
        super.initIndicators();

        stopmotionSettingButton = (StopmotionSettingButton)findViewById2(R.id.stopmotion_setting_button);

        controlButtons.add(stopmotionSettingButton);

        // The timer button is hidden, removed from the control list and set to null.
        timerButton.setVisibility(View.GONE);
        controlButtons.remove(timerButton);
        timerButton = null;
    }


    protected class StopmotionRecorder extends VideoRecorder {

        protected StopmotionRecorder() {
        }

        @Override
        protected void configureRecorder() {
            super.configureRecorder();
            // Sets the recorder's capture rate to 10 frames per second, after the base
            // configuration.
            mediaRecorder.setCaptureRate(10.0);
        }

        @Override
        protected void reduceMaxDuration(int frames) {
        }

        @Override
        protected void generateGhostImage(VideoClip clip) {

            int rotation = getImageRotation();
            AppLog.info("RemoteShutter", "StopMotionVideoRecorder :" + rotation + " invert:" + frontFacing);
            // Reads a frame of the saved clip, using the current image rotation and the
            // front-facing flag, and stores it as the clip's thumbnail.
            clip.thumbnail = VideoFileUtils.readFirstFrame(clip.path, 0.5f,
                    rotation, frontFacing);

            if (!isPaused) {
                // The thumbnail is sent to the handler as message 8 only when not paused.
                handler.sendMessage(handler.obtainMessage(8,
                        clip.thumbnail));
            }
        }

        @Override
        protected void setRecorderMaxDuration() {
            try {
                // If the recorder rejects the value, it retries with 100 more, recursively: 210,
                // 310, and so on up to 1010. If 1010 is also rejected it gives up silently, and
                // maxDuration keeps the raised value.
                mediaRecorder.setMaxDuration(maxDuration);
            } catch (RuntimeException e) {
                // retry with a longer duration
                if (maxDuration <= 1000) {
                    maxDuration += 100;
                    setRecorderMaxDuration();
                }
            }
        }
    }


    private class RecordStopperThread extends Thread {

        private RecordStopperThread() {
            setName("RecordStopperThread");
        }

        @Override
        public void run() {
            while (recording) {
                // Both times come from the uptime clock; e.g. 400 ms after the clip started, diff
                // is 1100 and the thread sleeps 100 ms and checks again.
                long diff = 1500 - (SystemClock.uptimeMillis() - recordStartTime);
                if (diff <= 0) {
                    // Sends message 7 once and exits. The loop also ends when recording turns
                    // false or the thread is interrupted.
                    handler.sendEmptyMessage(7);
                    break;
                }
                AppLog.info("RemoteShutter", "RecordStopperThread rest:" + diff);
                try {
                    sleep(100);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }
}
