/*
 * Runs the video-recording screen on top of CameraControlBase. Opening the camera loads a
 * CamcorderProfile, derives a preview size from it, applies snapshot-ready parameters and starts
 * the preview. VideoRecorder unlocks the camera into one MediaRecorder per segment. With pause
 * enabled, each stopped segment becomes a VideoClip in a VideoClipList shared through CameraApp,
 * and the remaining time limit shrinks by that clip. Clips are saved to the "temp_video_pref"
 * preferences in onStop2 and read back in onResume2; commit opens VideoPreviewActivity, and back
 * offers merging through VideoMergeService or deleting. VideoHandler runs the delayed UI work, and
 * TouchFocusManager turns taps into focus requests when idle or snapshots while recording.
 */
package com.dalsatro.remotecamera.camera;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.location.Location;
import android.media.CamcorderProfile;
import android.media.CameraProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.SystemClock;
import android.renderscript.RenderScript;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalsatro.remotecamera.CameraApp;
import com.dalsatro.remotecamera.R;
import com.dalsatro.remotecamera.VideoMergeService;
import com.dalsatro.remotecamera.camera.shutter.CameraController;
import com.dalsatro.remotecamera.camera.setting.CameraPreferenceGroup;
import com.dalsatro.remotecamera.camera.setting.CameraSettings;
import com.dalsatro.remotecamera.camera.setting.IconListPreference;
import com.dalsatro.remotecamera.camera.setting.RecordLocationPreference;
import com.dalsatro.remotecamera.camera.ui.FocusIndicatorView;
import com.dalsatro.remotecamera.camera.ui.IndicatorButton;
import com.dalsatro.remotecamera.camera.ui.RotateImageView;
import com.dalsatro.remotecamera.camera.ui.VideoTimerSettingButton;
import com.dalsatro.remotecamera.camera.ui.VideoTimerSettingPopup;
import com.dalsatro.remotecamera.b.AppLog;
import com.dalsatro.remotecamera.b.ToastHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VideoCamera extends CameraControlBase implements VideoTimerSettingPopup.OnVideoTimerSettingChangeListener {
    /**
     * Built in the constructor, so delayed messages and posted runnables have a target before any
     * lifecycle call; VideoHandler decides what each message code does.
     */
    protected Handler handler;
    /**
     * Set only by startPreviewInternal after camera.startPreview returns, and cleared by
     * startPreview just before it stops the old preview; onPreviewSizeChanged and onResume2 branch
     * on it.
     */
    boolean previewStarted = false;
    /**
     * Set after takePicture and cleared in onPictureTaken; while true, isShutterEnabled is false
     * and onTouch swallows every event.
     */
    private boolean snapshotInProgress = false;
    protected VideoRecorder recorder;
    private BroadcastReceiver storageReceiver = null;
    /**
     * Filled by updatePreviewSizes and pushed to the camera by updateSnapshotParameters;
     * restartPreviewIfSizeChanged and onValueChanged compare the live preview size against this
     * pair.
     */
    private int desiredPreviewWidth;
    private int desiredPreviewHeight;
    /**
     * Replaced by updateVideoProfile; configureRecorder can overwrite its fileFormat in pause
     * mode, and that change stays in the object that createMergeIntent later reads.
     */
    protected CamcorderProfile videoProfile;
    protected VideoTimerSettingButton timerButton;
    protected RotateImageView timerResetButton;
    private IndicatorButton focusModeIndicator;
    protected boolean recording = false;
    /**
     * Uptime in ms at the start of the current segment; the timer, shouldSkipStop and
     * hasTimeForSnapshot all measure elapsed time from it.
     */
    protected long recordStartTime;
    /**
     * Set to the uptime both when a segment starts and when it stops.
     */
    protected long pauseStartTime;
    /**
     * Time limit in ms for the next segment, with 0 meaning none; in pause mode stopRecordingFile
     * subtracts each clip from it, so it holds what is left of the limit.
     */
    protected int maxDuration;
    /**
     * The limit as chosen or loaded, which resetTimer copies back into maxDuration and which
     * formatElapsedTime and the reset button test for being above 0.
     */
    protected int originalDuration;
    /**
     * Uptime when onResume2 starts the rotation polling; message 3 keeps polling only for 5000 ms
     * after it.
     */
    private long previewStartTime;
    private float savedBrightness;
    /**
     * Wall-clock time of the last pause, also set in onCreate2; onTriggered ignores remote
     * triggers for 4000 ms after it.
     */
    private long lastPauseTime;
    /**
     * True only between ACTION_DOWN and the next UP, CANCEL or extra-pointer event, so onTouch
     * counts a tap only for a single-finger press and release.
     */
    private boolean touchDown;
    /**
     * Created by the VideoRecorder constructor and destroyed in onDestroy2.
     */
    private RenderScript renderScript;
    private TouchFocusManager focusManager;
    /**
     * Overlay that shows a frame of the last clip over the preview between segments.
     */
    private ImageView ghostImage;
    protected RotateImageView commitButton;
    /**
     * Commit and cancel appear only while clips are pending; commit opens the preview of the
     * clips, and cancel asks to delete the clip before the cursor.
     */
    protected RotateImageView cancelButton;

    public VideoCamera(Activity activity) {
        super(activity);
        // VideoHandler is an inner class, so its messages reach this instance's fields.
        this.handler = new VideoHandler();
    }

    /**
     * When the launching intent carries a videoQuality or a durationLimit extra,
     * "pref_video_quality_key" is taken out of the group before the UI is built from it;
     * loadVideoSettings reads the quality from the intent in that case.
     */
    private CameraPreferenceGroup filterVideoPreferences(CameraPreferenceGroup preferenceGroup) {
        Intent intent = getIntent2();
        if (intent.hasExtra("android.intent.extra.videoQuality")) {
            CameraSettings.removePreference(preferenceGroup, "pref_video_quality_key");
        }
        if (intent.hasExtra("android.intent.extra.durationLimit")) {
            CameraSettings.removePreference(preferenceGroup, "pref_video_quality_key");
        }
        return preferenceGroup;
    }

    /**
     * Called with the recording flag as visible. While recording, mode 2 hides every control
     * button but keeps flash, grid and zoom, and other modes defer to the base layout; then
     * thumbnail, camera picker, reset button and preference button go away and the shutter is
     * faded to 96. When not recording it restores full zoom opacity and sets commit and cancel to
     * 96 in modes 0 and 1 or 255 otherwise, before the base layout.
     */
    private void setPanelsVisible(int sizeMode, boolean visible) {
        if (visible) {
            if (sizeMode == 2) {
                for (View visibility : this.controlButtons) {
                    visibility.setVisibility(View.INVISIBLE);
                }
                // This tests the field rather than the sizeMode argument, so the flash, grid and
                // zoom views reappear only when both are 2.
                if (this.displaySizeMode == 2) {
                    this.flashIndicator.setVisibility(View.VISIBLE);
                    this.gridIndicator.setVisibility(View.VISIBLE);
                    if (this.zoomControl != null) {
                        this.zoomControl.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                super.applyDisplaySize(sizeMode);
            }
            this.thumbnailButton.setVisibility(View.INVISIBLE);
            this.cameraPicker.setVisibility(View.INVISIBLE);
            this.timerResetButton.setVisibility(View.GONE);
            if (this.zoomControl != null) {
                this.zoomControl.setAlpha(0.75f);
            }
            // ImageView.setImageAlpha exists from Jelly Bean on; older platforms use the int
            // setAlpha of ImageView, both on a 0 to 255 scale.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                this.shutterButton.setImageAlpha(96);
            } else {
                this.shutterButton.setAlpha(96);
            }
            this.preferenceButton.setVisibility(View.INVISIBLE);
            return;
        }
        if (this.zoomControl != null) {
            this.zoomControl.setAlpha(1.0f);
        }
        // Modes 0 and 1 fade commit and cancel to 96 out of 255; any other mode shows them fully
        // opaque.
        int alpha = (sizeMode == 0 || sizeMode == 1) ? 96 : 255;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.commitButton.setImageAlpha(alpha);
            this.cancelButton.setImageAlpha(alpha);
        } else {
            this.commitButton.setAlpha(alpha);
            this.cancelButton.setAlpha(alpha);
        }
        super.applyDisplaySize(sizeMode);
    }

    /**
     * Only the has_data flag is reset; restoreTempState checks that flag first, so the stored
     * list, rotation and position are ignored from then on without being deleted.
     */
    public static void clearTempData(Context context) {
        context.getSharedPreferences("temp_video_pref", Context.MODE_PRIVATE).edit().putBoolean("has_data", false).commit();
    }

    /**
     * Reached through onInfo when MediaRecorder hits the limit given by setRecorderMaxDuration;
     * the segment is stopped and resetTimer then puts the full original limit back into
     * maxDuration.
     */
    private void onMaxDurationReached() {
        AppLog.info("VideoCameraActivity", "MAX_DURATION_REACHED max:" + this.maxDuration + " past:" + (SystemClock.uptimeMillis() - this.recordStartTime));
        if (this.recording) {
            pauseRecording(true);
            resetTimer();
        }
    }

    /**
     * The stop happens before the dialog opens, so the file is already closed when the message
     * shows.
     */
    private void onMaxFileSizeReached() {
        if (this.recording) {
            pauseRecording(true);
        }
        this.progressPopup.showDialog(getString2(R.string.recording_reached_max_title), getString2(R.string.msg_recording_reached_maxsize), getString2(R.string.dialog_ok), null, null, null);
    }

    /**
     * Rebuilds the cached parameters for recording with snapshots: preview size, flash, white
     * balance, zoom, focus mode, recording hint, stabilization, picture size and JPEG quality.
     * Each preference value is applied only when the camera lists it as supported. Nothing happens
     * when no parameters have been cached yet.
     */
    private void updateSnapshotParameters() {
        if (this.cameraParameters != null) {
            this.cameraParameters.setPreviewSize(this.desiredPreviewWidth, this.desiredPreviewHeight);
            String flashMode = this.preferenceStore.getString("pref_camera_video_flashmode_key", getString2(R.string.pref_camera_video_flashmode_default));
            if (containsString(flashMode, this.cameraParameters.getSupportedFlashModes())) {
                this.cameraParameters.setFlashMode(flashMode);
            }
            String whiteBalance = this.preferenceStore.getString("pref_camera_whitebalance_key", getString2(R.string.pref_camera_whitebalance_default));
            if (containsString(whiteBalance, this.cameraParameters.getSupportedWhiteBalance())) {
                this.cameraParameters.setWhiteBalance(whiteBalance);
            }
            if (this.cameraParameters.isZoomSupported()) {
                this.cameraParameters.setZoom(this.zoomIndex);
            }
            List<String> supportedFocusModes = this.cameraParameters.getSupportedFocusModes();
            // The focus mode falls back to "continuous-video" when the preference has never been
            // stored.
            String focusmodeVideoKey = this.preferenceStore.getString("pref_camera_focusmode_video_key", "continuous-video");
            if (containsString(focusmodeVideoKey, supportedFocusModes)) {
                this.cameraParameters.setFocusMode(focusmodeVideoKey);
            }
            this.cameraParameters.setRecordingHint(true);
            // Stabilization is switched on only when the driver reports the vendor key
            // "video-stabilization-supported" as the string "true".
            if ("true".equals(this.cameraParameters.get("video-stabilization-supported"))) {
                this.cameraParameters.set("video-stabilization", "true");
            }
            // The picture size is matched to the preview's aspect ratio, e.g. a 1280x720 preview
            // asks for a picture size near 1.78; setPictureSize is skipped when the current size
            // already equals it.
            Camera.Size size = TimeFormatter.getOptimalPictureSize(this.cameraParameters.getSupportedPictureSizes(), (double) this.desiredPreviewWidth / this.desiredPreviewHeight);
            if (!this.cameraParameters.getPictureSize().equals(size)) {
                this.cameraParameters.setPictureSize(size.width, size.height);
            }
            AppLog.info("VideoCameraActivity", "Video snapshot size is " + size.width + "x" + size.height);
            this.cameraParameters.setJpegQuality(CameraProfile.getJpegEncodingQualityParameter(this.cameraId, 2));
            // After a successful apply the parameters are read back from CameraManager so the
            // cache holds the values the driver actually accepted.
            if (applyCameraParameters()) {
                Camera.Parameters parameters = CameraManager.getInstance().getParameters();
                if (parameters != null) {
                    this.cameraParameters = parameters;
                }
            }
        }
    }

    /**
     * Offers three choices. Save starts the merge service from the clip list and then finishes;
     * discard deletes every clip file and empties the list before finishing; cancel leaves
     * everything as it was.
     */
    private void showDiscardDialog() {
        this.progressPopup.showAlertDialog(getString2(R.string.confirm_discard_dialog_title), getString2(R.string.confirm_discard_dialog_message), getString2(R.string.confirm_discard_dialog_save), new Runnable() {
            @Override
            public void run() {
                VideoCamera.this.mergePausedVideos();
                VideoCamera.this.finish2();
            }
        }, getString2(R.string.confirm_discard_dialog_discard), new Runnable() {
            @Override
            public void run() {
                if (VideoCamera.this.recorder != null) {
                    // deleteClipFiles also clears the list, so nothing is left for onStop2 to save
                    // except an empty state.
                    VideoCamera.this.recorder.deleteClipFiles(VideoCamera.this.recorder.getClipPaths());
                }
                VideoCamera.this.finish2();
            }
        }, getString2(R.string.cancel_button), new Runnable() {
            @Override
            public void run() {
            }
        }, null);
    }

    /**
     * loadVideoSettings rebuilds the profile and the desired preview size first; when the live
     * preview size differs, the preview frame takes the new aspect ratio before the preview
     * restarts, and either way the preview is started again.
     */
    private void restartPreviewIfSizeChanged() {
        loadVideoSettings();
        Camera.Size previewSize = this.cameraParameters.getPreviewSize();
        if (previewSize.width == this.desiredPreviewWidth && previewSize.height == this.desiredPreviewHeight) {
            startPreviewNow();
        } else {
            updateAspectRatio();
            startPreviewNow();
        }
    }

    private void updateAspectRatio() {
        // The frame follows the recorded video's shape, e.g. a 1920x1080 profile gives 1920/1080,
        // about 1.78.
        this.previewFrame.setAspectRatio((double) this.videoProfile.videoFrameWidth / this.videoProfile.videoFrameHeight);
    }

    private void updateRecordingUi() {
        // The panel layout is driven by the recording flag, and the rotation pass follows because
        // the panel change alters which views are visible.
        setPanelsVisible(this.displaySizeMode, this.recording);
        rotateLayouts(this.orientationDegrees);
    }

    /**
     * Dropping the bitmap reference lets the view release the clip frame it showed.
     */
    private void hideGhostImage() {
        this.ghostImage.setImageBitmap(null);
        this.ghostImage.setVisibility(View.GONE);
    }

    /**
     * Chooses the preview size for the current profile. Cameras that report no separate video
     * sizes preview at the video frame size itself. Otherwise every preview size with more pixels
     * than the camera's preferred preview size for video is removed, and the best match for the
     * video aspect ratio is picked from what is left. Nothing changes if CameraManager returns no
     * parameters.
     */
    private void updatePreviewSizes() {
        Camera.Parameters parameters = CameraManager.getInstance().getParameters();
        if (parameters != null) {
            this.cameraParameters = parameters;
            if (this.cameraParameters.getSupportedVideoSizes() == null) {
                this.desiredPreviewWidth = this.videoProfile.videoFrameWidth;
                this.desiredPreviewHeight = this.videoProfile.videoFrameHeight;
            } else {
                List<Camera.Size> previewSizes = this.cameraParameters.getSupportedPreviewSizes();
                Camera.Size preferredPreviewSizeForVideo = this.cameraParameters.getPreferredPreviewSizeForVideo();
                // E.g. a preferred 1280x720 gives an area limit of 921600, so a 1920x1080 entry
                // (2073600) is dropped before the aspect match.
                int maxArea = preferredPreviewSizeForVideo.width * preferredPreviewSizeForVideo.height;
                Iterator<Camera.Size> iterator = previewSizes.iterator();
                while (iterator.hasNext()) {
                    Camera.Size next = iterator.next();
                    if (next.width * next.height > maxArea) {
                        iterator.remove();
                    }
                }
                Camera.Size size = TimeFormatter.getOptimalPreviewSize(getAppContext(), previewSizes, (double) this.videoProfile.videoFrameWidth / this.videoProfile.videoFrameHeight);
                this.desiredPreviewWidth = size.width;
                this.desiredPreviewHeight = size.height;
            }
            AppLog.info("VideoCameraActivity", "mDesiredPreviewWidth=" + this.desiredPreviewWidth + ". mDesiredPreviewHeight=" + this.desiredPreviewHeight);
        }
    }

    /**
     * outputUri is set only when a non-pause segment was inserted into the media store; with a
     * null uri or an undecodable file the thumbnail stays as it was.
     */
    private void updateThumbnailFromClip() {
        Uri uri = this.recorder.outputUri;
        String path = this.recorder.outputPath;
        if (uri != null) {
            // The thumbnail is sized from the preview frame's current width.
            Bitmap bitmap = Thumbnail.createVideoThumbnail(path, this.previewFrame.getWidth());
            if (bitmap != null) {
                this.lastThumbnail = new Thumbnail(uri, bitmap, 0);
                this.thumbnailButton.setBitmap(this.lastThumbnail.getBitmap());
            }
        }
    }

    private void openVideoPreview() {
        startActivity2(createPreviewIntent());
    }

    private void setPreviewTouchListener() {
        findViewById2(R.id.camera_preview).setOnTouchListener(this);
    }

    /**
     * A snapshot needs camera support, the user setting, and at least 2000 ms left before the
     * limit, as checked by hasTimeForSnapshot.
     */
    private boolean canTakeSnapshot() {
        return this.cameraParameters.isVideoSnapshotSupported() && this.cameraSettings.isVideoSnapshotEnabled() && hasTimeForSnapshot();
    }

    /**
     * When the app-wide check is on, a snapshot is refused if the current video frame size appears
     * in CameraSettings.invalidCaptureSizes; with the check off every size passes.
     */
    private boolean isCaptureSizeValid() {
        if (!CameraApp.isSnapshotSizeCheckEnabled()) {
            return true;
        }
        for (CameraSizePair cameraSizePair : CameraSettings.invalidCaptureSizes) {
            if (cameraSizePair.width == this.videoProfile.videoFrameWidth && cameraSizePair.height == this.videoProfile.videoFrameHeight) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shows recorded time as the running segment plus all earlier clips, or just the clips when
     * stopped. While recording it schedules the next message 5 so ticks land on interval
     * boundaries, and message 5 calls back here, which keeps the loop going until recording stops.
     */
    private void updateTimeDisplay() {
        if (isTimeShown()) {
            long timeUsed;
            if (this.recording) {
                timeUsed = SystemClock.uptimeMillis() - this.recordStartTime;
                if (this.recorder.hasClips()) {
                    timeUsed += this.recorder.getTotalDuration();
                }
            } else {
                timeUsed = this.recorder.hasClips() ? this.recorder.getTotalDuration() : 0;
            }
            this.recordingTimeText.setText(formatElapsedTime(timeUsed));
            if (this.recording) {
                long interval = getTimeUpdateInterval();
                // The delay aligns the next tick to the interval, e.g. interval 1000 and timeUsed
                // 2350 gives 650, so the next update happens at 3000.
                this.handler.sendEmptyMessageDelayed(5, interval - (timeUsed % interval));
            }
        }
    }

    /**
     * Writes the clip list as "path<TAB>duration," entries, the shared rotation hint and the
     * insertion cursor; commit writes synchronously, so the state is on disk before onStop2
     * returns.
     */
    private void saveTempState() {
        SharedPreferences sharedPreferences = this.activity.getSharedPreferences("temp_video_pref", Context.MODE_PRIVATE);
        String clipPaths = this.recorder.joinClipPaths();
        sharedPreferences.edit().putBoolean("has_data", true).putInt("rotation_hint", this.recorder.orientationHint)
                .putString("video_list", "" + clipPaths).putInt("insert_position", this.recorder.getClipIndex()).commit();
    }

    /**
     * Restores clips only when has_data is set and pause mode is on. The app-wide list from
     * CameraApp is tried first, and the preferences are parsed only if that still leaves no clips.
     * The cursor defaults to the number of entries, and setClipIndex ignores a stored value larger
     * than the list.
     */
    private void restoreTempState() {
        SharedPreferences sharedPreferences = this.activity.getSharedPreferences("temp_video_pref", Context.MODE_PRIVATE);
        if (sharedPreferences.getBoolean("has_data", false) && isPauseEnabled()) {
            this.recorder.orientationHint = sharedPreferences.getInt("rotation_hint", 0);
            if (!this.recorder.hasClips()) {
                this.recorder.clipList = CameraApp.getVideoClipList();
            }
            if (!this.recorder.hasClips()) {
                // String.split drops trailing empty strings, so the trailing comma written by
                // joinClipPaths adds no entry; an empty stored string still yields one empty
                // entry, whose fields[1] throws.
                String[] entries = sharedPreferences.getString("video_list", "").split(",");
                for (String entry : entries) {
                    String[] fields = entry.split("\t");
                    this.recorder.addClip(new VideoClip(fields[0], Integer.parseInt(fields[1])));
                }
                this.recorder.clipList.setClipIndex(sharedPreferences.getInt("insert_position", entries.length));
            }
        }
    }

    /**
     * Deletes regular files in the app's files/video_temp folder whose last change is more than
     * 604800000 ms before now; listFiles returns null when the folder is missing, which skips the
     * loop.
     */
    private void clearOldTempFiles() {
        File folder = new File(getAppContext().getFilesDir(), "video_temp");
        if (folder.listFiles() != null) {
            long oldestKept = System.currentTimeMillis() - 604800000;
            for (File file : folder.listFiles()) {
                AppLog.info("VideoCameraActivity", "clearTempFolder file:" + file.getName());
                if (file.isFile() && file.lastModified() < oldestKept) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Switches the camera between "off" and "torch" and then syncs the flash preference and its
     * indicator to the mode the parameters report. Cameras listing no flash modes are left
     * untouched, and any exception from the driver is only printed.
     */
    private void toggleFlashMode() {
        List<String> supportedFlashModes = this.cameraParameters.getSupportedFlashModes();
        if (supportedFlashModes != null && supportedFlashModes.size() > 0) {
            String flashMode = "off".equals(this.cameraParameters.getFlashMode()) ? "torch" : "off";
            try {
                this.cameraParameters.setFlashMode(flashMode);
                this.camera.setParameters(this.cameraParameters);
                IconListPreference iconListPreference = (IconListPreference) this.preferenceGroup.findPreference("pref_camera_video_flashmode_key");
                // The indicator's visibility is captured before setPreferece and put back
                // afterwards, so rebinding the preference does not change whether it shows.
                int visibility = this.flashIndicator.getVisibility();
                iconListPreference.setValue(this.cameraParameters.getFlashMode());
                this.flashIndicator.setPreferece(iconListPreference);
                this.flashIndicator.setVisibility(visibility);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds rotation and GPS to the parameters and asks for a JPEG only. A failed setParameters is
     * logged and the picture is still taken. Shutter and border highlight stay in snapshot mode
     * until onPictureTaken resets them.
     */
    private void takeVideoSnapshot() {
        TimeFormatter.setRotationParameter(this.cameraParameters, this.cameraId, this.orientationDegrees);
        Location location = this.locationManager.getCurrentLocation();
        TimeFormatter.setGpsParameters(this.cameraParameters, location);
        try {
            this.camera.setParameters(this.cameraParameters);
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.info("VideoCameraActivity", "Failed to doSnapshot params:" + CameraSettings.dumpParameters(this.cameraParameters));
        }
        AppLog.info("VideoCameraActivity", "Video snapshot start");
        this.camera.takePicture(null, null, null, new SnapshotCallback(location));
        setSnapshotMode(true);
        this.snapshotInProgress = true;
    }

    private void initializeControls() {
        // isStarted makes this run once per instance, so reopening the camera does not attach
        // listeners or add views to controlButtons and rotatableViews a second time.
        if (!this.isStarted) {
            setPreviewTouchListener();
            initIndicators();
            createRotatableViews();
            applyFlashAndWhiteBalance();
            this.isStarted = true;
        }
    }

    /**
     * Saves the window value at index 2 before dimming to 0 so restoreScreenBrightness can put it back.
     */
    private void dimScreen() {
        this.savedBrightness = this.savedWindowValues[2];
        setWindowBrightness(0.0f);
        this.savedWindowValues[2] = 0.0f;
    }

    private void restoreScreenBrightness() {
        // Puts back the value saved by dimScreen and writes it into savedWindowValues again, so
        // later window updates use the restored brightness.
        setWindowBrightness(this.savedBrightness);
        this.savedWindowValues[2] = this.savedBrightness;
    }

    /**
     * In pause mode a new segment is refused once the recorded clips total more than 300000 ms,
     * with a toast; without pause mode it always returns true.
     */
    private boolean checkPauseDuration() {
        if (!isPauseEnabled() || this.recorder.totalDuration <= 300000) {
            return true;
        }
        ToastHelper.showToast(getAppContext(), R.string.msg_to_long_paused_video, 1).show();
        return false;
    }

    private void mergePausedVideos() {
        // The merge state is set to 1 before the service starts, which onDestroy2 checks before
        // deleting temp files.
        CameraApp.setMergeState(1);
        // The intent is built before clearAllClips, because createMergeIntent reads the clip list
        // and totalDuration that clearAllClips empties and zeroes.
        getAppContext().startService(createMergeIntent());
        this.recorder.clearAllClips();
    }

    private void startPreviewNow() {
        startPreview(false);
    }

    /**
     * Any Throwable from startPreview releases the camera and ends the screen with a toast;
     * previewStarted is set only on success.
     */
    private void startPreviewInternal() {
        try {
            this.camera.startPreview();
            this.previewStarted = true;
        } catch (Throwable e) {
            e.printStackTrace();
            AppLog.info("VideoCameraActivity", "Failed to startPreview. :" + e.getMessage());
            releaseCamera();
            ToastHelper.showToast(getAppContext(), R.string.msg_close_app_by_startpreview, 0).show();
            finish2();
        }
    }

    private void onRecordingPaused() {
        // The pause time is stamped only when a segment was actually running, so onTriggered's
        // 4000 ms window follows real pauses.
        if (this.recording) {
            this.lastPauseTime = System.currentTimeMillis();
        }
        stopVideoRecording();
    }

    private void deleteVideoFile(String path) {
        // Failure to delete is only logged; callers carry on either way.
        AppLog.info("VideoCameraActivity", "Deleting video " + path);
        if (!new File(path).delete()) {
            AppLog.info("VideoCameraActivity", "Could not delete " + path);
        }
    }

    private void pauseRecording(boolean pause) {
        // stopVideoRecording refreshes the thumbnail from the finished clip when not pausing.
        stopVideoRecording();
    }

    private void setSnapshotMode(boolean inProgress) {
        // One flag drives both effects: a highlighted frame border and a disabled shutter while a
        // snapshot is pending.
        this.previewFrame.setBorderHighlight(inProgress);
        this.shutterButton.setEnabled(!inProgress);
    }

    private void saveDuration(int duration) {
        // The limit is stored in ms under "pref_video_duration", which loadVideoSettings reads
        // when the intent gives no limit.
        this.preferenceStore.edit().putInt("pref_video_duration", duration).commit();
    }

    @Override
    protected void initZoom() {
        super.initZoom();
        if (this.zoomControl != null) {
            // A zoom step of 1 lets the control move the zoom one index at a time.
            this.zoomControl.setZoomStep(1);
        }
    }

    @Override
    protected boolean isRecording() {
        return this.recording;
    }

    @Override
    protected void stopRecording() {
        stopVideoRecording();
    }

    /**
     * Reads the parameters from the camera before and after setting the zoom, so the cache
     * reflects both other pending changes and the value the driver kept; a RuntimeException is
     * logged and the zoom is left as the driver has it.
     */
    @Override
    protected void applyZoom() {
        if (this.cameraParameters.isZoomSupported()) {
            try {
                this.cameraParameters = this.camera.getParameters();
                this.cameraParameters.setZoom(this.zoomIndex);
                this.camera.setParameters(this.cameraParameters);
                this.cameraParameters = this.camera.getParameters();
            } catch (RuntimeException e) {
                e.printStackTrace();
                AppLog.warning("VideoCameraActivity", "Failed to set zoom param");
            }
        }
    }

    @Override
    protected boolean isShutterEnabled() {
        // The shutter works only when the activity is not paused, no snapshot is pending and
        // zoomState is 0, which startPreview sets.
        return !this.isPaused && !this.snapshotInProgress && this.zoomState == 0;
    }

    @Override
    protected boolean hasEnoughStorage() {
        // Storage counts as enough above 50000000 bytes; configureRecorder keeps the same margin
        // by capping the file size to storageStatus minus 50000000.
        return this.storageStatus > 50000000;
    }

    protected VideoRecorder createRecorder() {
        // Subclasses can return their own VideoRecorder; onCreate2 calls this once.
        return new VideoRecorder();
    }

    protected boolean hasTimeForSnapshot() {
        // No limit always allows a snapshot; with one, at least 2000 ms must remain, e.g. a 10000
        // ms limit with 8500 ms elapsed leaves 1500 and refuses.
        return this.maxDuration == 0 || this.maxDuration - (SystemClock.uptimeMillis() - this.recordStartTime) >= 2000;
    }

    @Override
    public void onShutterClicked() {
        // A click that closes an open popup does nothing else.
        if (!dismissPopups()) {
            if (recording) {
                if (!shouldSkipStop()) {
                    pauseRecording(true);
                }
            } else {
                startVideoRecording();
            }
            // The shutter stays disabled for 500 ms until message 6 enables it again, so a double
            // tap cannot start and stop within that window.
            this.shutterButton.setEnabled(false);
            handler.sendEmptyMessageDelayed(6, 500);
        }
    }

    // The shutter skips the stop while a clip is still shorter than a second or is about to hit the
    // time limit.
    protected boolean shouldSkipStop() {
        long elapsed = SystemClock.uptimeMillis() - recordStartTime;
        if (elapsed < 1000) {
            return true;
        } else {
            if (isPauseEnabled() && maxDuration > 0) {
                // E.g. a 10000 ms limit with 9300 ms elapsed leaves 700, inside the window, so the
                // stop is skipped and MediaRecorder's own limit ends the segment.
                long rest = maxDuration - elapsed;
                if (rest > 0 && rest < 1000) {
                    AppLog.info("VideoCameraActivity", "Throw pause. rest time:" + rest);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Stops the current segment. With pause on and clips present the paused
     * controls appear; otherwise the finished file's thumbnail is shown.
     */
    protected void stopVideoRecording() {
        AppLog.info("VideoCameraActivity", "stopVideoRecording");
        // A pending tap-focus is cancelled first because startVideoRecording refuses to start
        // while focusing stays true.
        if (this.focusManager != null && this.focusManager.focusing) {
            this.focusManager.cancelFocus();
        }
        boolean pauseMode = isPauseEnabled();
        if (this.recording) {
            if (cameraSettings.isBatterySaveMode()) {
                restoreScreenBrightness();
            }
            this.pauseStartTime = SystemClock.uptimeMillis();
            // stopRecordingFile has already added the finished segment to the clip list in pause
            // mode, so the hasClips test below counts it.
            this.recorder.stopRecordingFile();
            this.recording = false;
            if (this.zoomControl != null) {
                this.zoomControl.setIsWaitZoomFirst(true);
            }
            updateRecordingControls(false);
            updateRecordingUi();
            if (pauseMode && this.recorder.hasClips()) {
                showPausedControls();
            } else {
                // Outside pause mode the thumbnail comes from the file just inserted into the
                // media store.
                updateThumbnailFromClip();
                setControlsEnabled(true);
            }
            this.headsetRemoteButton.setSettingButtonEnabled(true);
            setOrientationForViews(this.orientationDegrees);
            // keepScreenOn(true) here undoes the keepScreenOn(false) call made when recording
            // started.
            keepScreenOn(true);
        }
        if (this.recorder != null) {
            // Runs even when nothing was recording, so a prepared but never started recorder is
            // released and its zero-length file deleted.
            this.recorder.releaseRecorder();
        }
        updateRemoteAfterStop();
        updateCapturingState(false);
    }

    /**
     * Between segments the thumbnail and timer button are hidden and the reset button shows only
     * with a limit in mode 2. Indicators and the shutter are enabled, while preferences and the
     * camera picker stay disabled while clips are pending.
     */
    protected void showPausedControls() {
        if (this.thumbnailButton != null) {
            this.thumbnailButton.setVisibility(View.GONE);
        }
        if (this.timerButton != null) {
            this.timerButton.setVisibility(View.GONE);
        }
        if (!(this.timerResetButton == null || this.originalDuration <= 0 || this.displaySizeMode != 2)) {
            this.timerResetButton.setVisibility(View.VISIBLE);
        }
        if (this.remoteModeIndicator != null) {
            this.remoteModeIndicator.setVisibility(View.INVISIBLE);
        }
        if (this.gridIndicator != null) {
            this.gridIndicator.setEnabled(true);
        }
        if (this.flashIndicator != null) {
            this.flashIndicator.setEnabled(true);
        }
        if (this.whiteBalanceIndicator != null) {
            this.whiteBalanceIndicator.setEnabled(true);
        }
        if (this.focusModeIndicator != null) {
            this.focusModeIndicator.setEnabled(true);
        }
        this.shutterButton.setEnabled(true);
        if (this.soundRemoteButton != null) {
            this.soundRemoteButton.setEnabled(true);
        }
        this.preferenceButton.setEnabled(false);
        this.cameraPicker.setEnabled(false);
    }

    @Override
    public void onTriggered() {
        // Triggers within 4000 ms of the last pause or of onCreate2 are ignored, so a trigger
        // right after a stop cannot start a new segment at once.
        if (this.lastPauseTime + 4000 < System.currentTimeMillis()) {
            onShutterClicked();
        }
    }

    /**
     * Runs after a preference change, under a lock on the preference store. The preview is stopped
     * and restarted with freshly loaded settings. A different preferred camera hands over to
     * CameraLauncher; otherwise settings are loaded again and either only the snapshot parameters
     * are refreshed or, if the preview size changed, the preview restarts with the new aspect
     * ratio.
     */
    @Override
    public void onValueChanged() {
        if (!this.isPaused) {
            synchronized (this.preferenceStore) {
                if (this.camera != null) {
                    boolean recordLocation = RecordLocationPreference.get(this.preferenceStore);
                    this.locationManager.recordLocation(recordLocation);
                    this.camera.stopPreview();
                    restartPreviewIfSizeChanged();
                    int preferredCameraId = CameraSettings.readPreferredCameraId(this.preferenceStore);
                    if (this.cameraId != preferredCameraId) {
                        CameraLauncher.launchCameraMode(this.preferenceStore.getString("pref_camera_mode_key", "0"), getActivity2());
                    } else {
                        loadVideoSettings();
                        Camera.Size previewSize = this.cameraParameters.getPreviewSize();
                        if (previewSize.width == this.desiredPreviewWidth && previewSize.height == this.desiredPreviewHeight) {
                            updateSnapshotParameters();
                        } else {
                            this.camera.stopPreview();
                            updateAspectRatio();
                            startPreviewNow();
                        }
                    }
                }
            }
        }
    }

    protected String formatElapsedTime(long elapsed) {
        // The remaining limit plus recorded clips gives the limit that was in effect, e.g.
        // original 60000 with a 20000 ms clip leaves maxDuration 40000 and a total of 60000.
        long totalDuration = (long) maxDuration + recorder.totalDuration;
        if (originalDuration > 0 && elapsed > totalDuration) {
            elapsed = totalDuration;
        }
        // Rounds to whole seconds, e.g. 2499 becomes 2000 and 2500 becomes 3000; with a limit the
        // text reads "elapsed | remaining".
        elapsed = Math.round(elapsed / 1000.0f) * 1000L;
        StringBuilder stringBuilder = new StringBuilder(TimeFormatter.format(elapsed, false));
        if (this.originalDuration > 0) {
            stringBuilder.append(" | ");
            stringBuilder.append(TimeFormatter.format((int) (totalDuration - elapsed), false));
        }
        return stringBuilder.toString();
    }

    /**
     * Shows a clip frame over the preview at the given alpha; a null or recycled bitmap hides the
     * overlay instead. Calls while paused are ignored, which also drops late results from the
     * background frame reader.
     */
    protected void showGhostImage(Bitmap bitmap, int alpha) {
        if (!this.isPaused) {
            if (bitmap == null || bitmap.isRecycled()) {
                this.ghostImage.setImageBitmap(null);
                this.ghostImage.setVisibility(View.GONE);
                return;
            }
            this.ghostImage.setImageBitmap(bitmap);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                this.ghostImage.setImageAlpha(alpha);
            } else {
                this.ghostImage.setAlpha(alpha);
            }
            this.ghostImage.setVisibility(View.VISIBLE);
            this.ghostImage.invalidate();
        }
    }

    @Override
    protected void onPreviewSizeChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // When a preview is already running for the same display rotation and the surface is just
        // being created, only the surface is attached; any other change stops a running segment
        // and restarts the preview.
        if (this.previewStarted && TimeFormatter.getDisplayRotation(getActivity2()) == this.displayOrientation && surfaceHolder.isCreating()) {
            setPreviewDisplay(surfaceHolder);
        } else {
            if (this.recording) {
                stopVideoRecording();
            }
            startPreviewNow();
        }
    }

    @Override
    protected void adjustBottomMargin(RelativeLayout.LayoutParams layoutParams) {
        int margin;
        // Mode 2 while idle reserves the control panel and zoom bar height at the bottom;
        // recording or any other mode uses no margin.
        if (this.displaySizeMode != 2 || this.recording) {
            margin = 0;
        } else {
            Resources resources = getResources();
            margin = resources.getDimensionPixelSize(R.dimen.coltrol_panel_height) + resources.getDimensionPixelSize(R.dimen.zoom_bar_width);
        }
        layoutParams.bottomMargin = margin;
    }

    @Override
    public void onIndicatorButtonChanged(IndicatorButton indicatorButton) {
        super.onIndicatorButtonChanged(indicatorButton);
        // Every indicator except the camera mode one changes a camera parameter, so the snapshot
        // parameters are rebuilt and applied.
        if (indicatorButton != this.cameraModeIndicator) {
            updateSnapshotParameters();
        }
    }

    @Override
    public void onWindowFocusChanged2(boolean hasFocus) {
        super.onWindowFocusChanged2(hasFocus);
        if (hasFocus && this.focusManager != null) {
            // The matrix needs the preview view's final size, which is known once the window has
            // focus; facing 1 is passed as the mirror flag.
            this.focusManager.mapFocusMatrix(CameraManager.getInstance().getCameraInfos()[this.cameraId].facing == 1, this.cameraRotation);
        }
    }

    /**
     * loadVideoSettings must run before updateAspectRatio and startPreviewNow, since both read the
     * profile and the desired preview size it produces.
     */
    @Override
    protected boolean onCameraOpened(int cameraId, Camera camera) {
        if (!super.onCameraOpened(cameraId, camera)) {
            return false;
        }
        this.focusManager = new TouchFocusManager();
        loadVideoSettings();
        initializeControls();
        updateAspectRatio();
        startPreviewNow();
        updateIndicators();
        return true;
    }

    @Override
    public boolean onKeyDown2(int keyCode, KeyEvent event) {
        // Returns true for every key, including while paused, so all key-downs are reported as
        // handled; repeats from a held key are ignored for the shutter keys.
        if (!this.isPaused) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    if (event.getRepeatCount() == 0) {
                        this.shutterButton.performClick();
                    }
                    break;
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    // A held key repeats its key-down; the action runs once per press.
                    if (event.getRepeatCount() == 0) {
                        onVolumeKeyAction(keyCode == KeyEvent.KEYCODE_VOLUME_UP ? 1 : -1);
                    }
                    break;
                case KeyEvent.KEYCODE_CAMERA:
                    if (event.getRepeatCount() == 0) {
                        this.shutterButton.performClick();
                    }
                    break;
                case KeyEvent.KEYCODE_MENU:
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Recording in pause mode shows a pause icon, fitted whole to the view on tablets and centered
     * elsewhere; non-pause recording and idle use stretched icons.
     */
    protected void updateShutterIcon(boolean recordingOn) {
        if (recordingOn) {
            if (isPauseEnabled()) {
                this.shutterButton.setImageResource(R.drawable.shutter_button_pause);
                if (TimeFormatter.isTablet()) {
                    this.shutterButton.setScaleType(ImageView.ScaleType.FIT_XY);
                } else {
                    this.shutterButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
            } else {
                this.shutterButton.setImageResource(R.drawable.btn_shutter_video_recording);
                this.shutterButton.setScaleType(ImageView.ScaleType.FIT_XY);
            }
        } else {
            this.shutterButton.setImageResource(R.drawable.btn_shutter_video);
            this.shutterButton.setScaleType(ImageView.ScaleType.FIT_XY);
        }
    }

    /**
     * Starts one segment and returns whether it began. It refuses while a tap-focus is running,
     * when storage reports a notice, or when the pause total is too long. A failed
     * initializeRecorder or MediaRecorder.start leaves the camera locked again and shows a toast.
     * On success the controls are locked, the start times are stamped and the UI switches to
     * recording.
     */
    protected boolean startVideoRecording() {
        AppLog.info("VideoCameraActivity", "startVideoRecording");
        if (this.focusManager.focusing) {
            return false;
        }
        // storageNotice is checked right after this refresh, so the decision uses current free
        // space.
        this.refreshStorageStatus();
        if (this.storageNotice == null && checkPauseDuration()) {
            if (!this.recorder.initializeRecorder()) {
                AppLog.warning("VideoCameraActivity", "Fail to initialize media recorder");
                ToastHelper.showToast(getAppContext(), R.string.msg_failed_to_start_record, 1).show();
                return false;
            }
            if (this.cameraSettings.isBatterySaveMode()) {
                dimScreen();
            }
            hideGhostImage();
            try {
                this.recorder.startRecordingFile();
            } catch (RuntimeException e) {
                Log.e("VideoCameraActivity", "Could not start media recorder. ", e);
                // releaseRecorder also deletes the empty output file; lock takes the camera back
                // from MediaRecorder so the preview keeps working.
                this.recorder.releaseRecorder();
                this.camera.lock();
                ToastHelper.showToast(getAppContext(), R.string.msg_failed_to_start_record, 1).show();
                return false;
            }
            if (this.zoomControl != null) {
                this.zoomControl.setIsWaitZoomFirst(false);
            }
            setControlsEnabled(false);
            this.headsetRemoteButton.setSettingButtonEnabled(false);
            this.recording = true;
            // recordStartTime and pauseStartTime share one uptime reading.
            this.recordStartTime = SystemClock.uptimeMillis();
            this.pauseStartTime = this.recordStartTime;
            updateRecordingControls(true);
            updateCapturingState(true);
            updateRecordingUi();
            // The window is dimmed before recording and restored by stopVideoRecording via
            // savedWindowValues.
            keepScreenOn(false);
            return true;
        } else {
            return false;
        }
    }

    protected boolean isAudioRecorded() {
        // Hook for subclasses; this class always records audio.
        return true;
    }

    /**
     * Empty hook called by updateIndicators when there is no limit and no recording.
     */
    protected void showUnlimitedIndicator() {
    }

    protected boolean isTimeShown() {
        // The timer shows while recording, whenever a limit exists, or when clips are pending.
        return this.recording || this.maxDuration != 0 || this.recorder.hasClips();
    }

    protected long getTimeUpdateInterval() {
        // Short limits below 30000 ms tick every 100 ms; no limit or longer ones tick every 1000
        // ms.
        return (this.maxDuration == 0 || this.maxDuration >= 30000) ? 1000 : 100;
    }

    protected boolean isPauseEnabled() {
        return this.cameraSettings.isVideoPauseEnabled();
    }

    protected boolean isGhostImageEnabled() {
        return this.cameraSettings.isGhostImageVisible();
    }

    protected Intent createPreviewIntent() {
        Intent intent = new Intent();
        intent.setClass(getAppContext(), VideoPreviewActivity.class);
        // The orientation extra is the negated recorder rotation, e.g. 90 becomes -90.
        intent.putExtra("video_orientation", -this.recorder.getImageRotation());
        intent.putExtra("video_type", 1);
        intent.putExtra("video_width", this.videoProfile.videoFrameWidth);
        intent.putExtra("video_height", this.videoProfile.videoFrameHeight);
        intent.putExtra("location", this.locationManager.getCurrentLocation());
        return intent;
    }

    protected void updateRemoteAfterStop() {
        if (this.remoteController != null) {
            // Tells the remote controller that capture has stopped, so its running state matches
            // the screen.
            this.remoteController.setRunning(false);
        }
    }

    protected Intent createMergeIntent() {
        // The output path uses the profile's fileFormat, which configureRecorder may have changed
        // in pause mode.
        String outputPath = this.cameraSettings.buildVideoPath(this.videoProfile.fileFormat);
        Intent intent = new Intent("com.dalsatro.remotecamera.intent.ACTION_MERGE_PAUSED_VIDEO");
        intent.setClass(getAppContext(), VideoMergeService.class);
        intent.putExtra("out_file_path", outputPath);
        intent.putParcelableArrayListExtra("file_list", this.recorder.getClips());
        intent.putExtra("video_width", this.videoProfile.videoFrameWidth);
        intent.putExtra("video_height", this.videoProfile.videoFrameHeight);
        // The length passed is the sum of recorded clip durations in ms.
        intent.putExtra("video_lenght", this.recorder.totalDuration);
        intent.putExtra("location", this.locationManager.getCurrentLocation());
        return intent;
    }

    protected void showDeleteClipDialog() {
        this.progressPopup.showDialog(getString2(R.string.confirm_delete_pausedvideo_dialog_title), getString2(R.string.confirm_delete_pausedvideo_dialog_message), getString2(R.string.confirm_delete_pausedvideo_dialog_delete), new Runnable() {
            @Override
            public void run() {
                // Deletion happens only on confirm; the cancel choice has no action.
                VideoCamera.this.deleteLastClip();
            }
        }, getString2(R.string.confirm_delete_pausedvideo_dialog_cancel), null);
    }

    protected void resetTimer() {
        // Gives back all the time consumed by clips, after which the next segment may again run
        // for the full limit.
        this.maxDuration = this.originalDuration;
        updateIndicators();
    }

    protected void deleteLastClip() {
        // The overlay is cleared first; discardLastClip then shows the next clip's frame if ghost
        // images are on.
        this.ghostImage.setImageBitmap(null);
        this.recorder.discardLastClip();
        updateRecordingControls(false);
        if (!this.recorder.hasClips()) {
            // With the list emptied, idle controls come back in place of the paused ones.
            showIdleControls();
        }
    }

    /**
     * Shows the timer text when isRecordingTime says so and picks the recording or ready icon. It
     * always ends with updateTimeDisplay, which restarts the tick loop while recording.
     */
    protected void updateIndicators() {
        if (isRecordingTime()) {
            this.recordingTimeText.setVisibility(View.VISIBLE);
        } else {
            this.recordingTimeText.setVisibility(View.GONE);
        }
        if (this.recording) {
            this.recordingTimeText.setCompoundDrawables(this.recordingIcon, null, null, null);
        } else if (this.maxDuration > 0) {
            this.recordingTimeText.setCompoundDrawables(this.readyIcon, null, null, null);
        } else {
            showUnlimitedIndicator();
        }
        updateTimeDisplay();
    }

    @Override
    public boolean onKeyUp2(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                onVolumeKeyUp(1);
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                onVolumeKeyUp(-1);
                break;
            case KeyEvent.KEYCODE_CAMERA:
                // A camera key-up only releases the shutter's pressed look and is consumed here;
                // volume keys go to onVolumeKeyUp and then to the base class.
                this.shutterButton.setPressed(false);
                return true;
            default:
                break;
        }
        return super.onKeyUp2(keyCode, event);
    }

    protected void showIdleControls() {
        // The thumbnail, timer and remote indicator are shown again only in mode 2; in other modes
        // they keep whatever visibility they had.
        if (this.thumbnailButton != null && this.displaySizeMode == 2) {
            this.thumbnailButton.setVisibility(View.VISIBLE);
        }
        if (this.timerButton != null && this.displaySizeMode == 2) {
            this.timerButton.setVisibility(View.VISIBLE);
            this.timerButton.setEnabled(true);
        }
        if (this.timerResetButton != null) {
            this.timerResetButton.setVisibility(View.GONE);
        }
        if (this.imageSizeButton != null) {
            this.imageSizeButton.setEnabled(true);
        }
        if (this.cameraModeIndicator != null) {
            this.cameraModeIndicator.setEnabled(true);
        }
        if (this.remoteModeIndicator != null && this.displaySizeMode == 2) {
            this.remoteModeIndicator.setVisibility(View.VISIBLE);
            this.remoteModeIndicator.setEnabled(true);
        }
        this.preferenceButton.setEnabled(true);
        this.cameraPicker.setEnabled(true);
    }

    /**
     * Restarts the preview for the current display rotation. Any running preview is stopped first,
     * and a failed setDisplayOrientation releases the camera and finishes. Snapshot parameters are
     * applied before the surface is attached and the preview started. zoomState goes back to 0,
     * and with clips pending the last clip's frame is shown.
     */
    @Override
    protected void startPreview(boolean restart) {
        AppLog.info("VideoCameraActivity", "startPreview");
        // Nothing happens unless a camera object exists and CameraManager reports it open.
        if (camera != null && CameraManager.getInstance().isOpen()) {
            camera.setErrorCallback(errorCallback);
            if (previewStarted) {
                camera.stopPreview();
                previewStarted = false;
            }
            displayOrientation = TimeFormatter.getDisplayRotation(getActivity2());
            cameraRotation = TimeFormatter.getDisplayOrientation(displayOrientation, cameraId);
            try {
                camera.setDisplayOrientation(cameraRotation);
            } catch (RuntimeException e) {
                releaseCamera();
                finish2();
                return;
            }
            updateSnapshotParameters();
            AppLog.info("VideoCameraActivity", "startPreview mDisplayRotation :" + displayOrientation);
            setPreviewDisplay(surfaceHolder);
            startPreviewInternal();
            zoomState = 0;
            if (recorder.hasClips()) {
                showGhostImage(recorder.loadLastClipBitmap(), 96);
            }
        }
    }

    protected void loadVideoSettings() {
        Intent intent = getIntent2();
        // An intent quality extra greater than 0 asks for quality 1 and any other value for 0;
        // without the extra the stored preference string is parsed, falling back to
        // CameraSettings.defaultVideoQuality.
        int requestedQuality = intent.hasExtra("android.intent.extra.videoQuality") ? intent.getIntExtra("android.intent.extra.videoQuality", 0) > 0 ? 1 : 0 : Integer.parseInt(this.preferenceStore.getString("pref_video_quality_key", String.valueOf(CameraSettings.defaultVideoQuality)));
        // The requested quality is mapped to one this camera supports.
        int quality = CameraSettings.getSupportedVideoQuality(this.cameraId, requestedQuality);
        if (intent.hasExtra("android.intent.extra.durationLimit")) {
            // The intent limit is in seconds and is turned into ms, e.g. 30 becomes 30000;
            // otherwise the stored ms value is used, with 0 meaning none.
            this.maxDuration = intent.getIntExtra("android.intent.extra.durationLimit", 0) * 1000;
        } else {
            this.maxDuration = this.preferenceStore.getInt("pref_video_duration", 0);
        }
        // Copying into originalDuration here means each settings reload sets the remaining limit
        // back to the full value.
        this.originalDuration = this.maxDuration;
        updateVideoProfile(quality);
    }

    /**
     * Only clears the preview callback, with any exception swallowed; the preview itself keeps
     * running.
     */
    @Override
    protected void stopPreview(boolean restart) {
        if (this.camera != null) {
            try {
                this.camera.setPreviewCallback(null);
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected boolean setCameraMode(String modeKey) {
        // No switch is made while the activity is finishing.
        if (isFinishing2()) {
            return false;
        }
        CameraLauncher.launchCameraMode(modeKey, getActivity2());
        return true;
    }

    protected int getClipDuration(String path) {
        return VideoFileUtils.getVideoDuration(path);
    }

    /**
     * Maps the picked width and height to a quality and acts only if the camera has that profile.
     * The choice is stored, the profile rebuilt, and the preview restarted with the new aspect
     * ratio. On Lollipop and later the camera is released and reconnected around the aspect ratio
     * update.
     */
    @Override
    public void onVideoQualityChanged(int width, int height) {
        int quality = CameraSettings.getVideoQuality(width, height);
        if (CamcorderProfile.hasProfile(this.cameraId, quality)) {
            this.preferenceStore.edit().putString("pref_video_quality_key", String.valueOf(quality)).commit();
            updateVideoProfile(quality);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                releaseCamera();
            }
            updateAspectRatio();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                connectCamera();
            }
            startPreviewNow();
        }
    }

    @Override
    protected void onZoomStep(int step) {
        // Only a negative step has an effect here, and it toggles the torch.
        if (step < 0) {
            toggleFlashMode();
        }
    }

    @Override
    protected void updateCapturingState(boolean capturing) {
        super.updateCapturingState(capturing);
        // In remote mode "2" the remote controller is told to stop automatically.
        if ("2".equals(this.remoteMode) && this.remoteController != null) {
            ((CameraController) this.remoteController).setAutoStop(true);
        }
    }

    @Override
    public void setRemoteActive(boolean active) {
        //do nothing
    }

    /**
     * Switching to recording hides commit and cancel and blanks the timer text. Stopping shows
     * cancel only when the cursor is past 0, so there is a clip to delete, and commit whenever any
     * clip exists. Both paths then refresh the shutter icon and the indicators.
     */
    protected void updateRecordingControls(boolean recordingOn) {
        if (recordingOn) {
            if (this.thumbnailButton != null) {
                this.thumbnailButton.setEnabled(false);
            }
            this.recordingTimeText.setText("");
            this.commitButton.setVisibility(View.GONE);
            this.cancelButton.setVisibility(View.GONE);
        } else {
            if (this.thumbnailButton != null) {
                this.thumbnailButton.setEnabled(true);
            }
            if (recorder.getClipIndex() > 0) {
                this.cancelButton.setVisibility(View.VISIBLE);
            } else {
                this.cancelButton.setVisibility(View.GONE);
            }
            if (recorder.hasClips()) {
                this.commitButton.setVisibility(View.VISIBLE);
            } else {
                this.commitButton.setVisibility(View.GONE);
            }
        }
        updateShutterIcon(recordingOn);
        updateIndicators();
    }

    /**
     * Adds video-specific resume steps after the base class and gives up if the camera cannot be
     * connected. A storage receiver for file-scheme media events is registered, storage space is
     * read, and the notice is refreshed 200 ms later. If a preview is already running, message 3
     * starts polling the rotation. Saved clips are restored before restoreClipDuration adds up
     * their durations.
     */
    @Override
    protected boolean onResume2() {
        if (!super.onResume2()) {
            return false;
        }
        AppLog.info("VideoCameraActivity", "VideoCameraActivity doOnResume");
        setSnapshotMode(false);
        this.shutterButton.setImageResource(R.drawable.btn_shutter_video);
        this.soundRemoteButton.setBackgroundDrawable(R.drawable.remote_controller_bk_video);
        this.headsetRemoteButton.setBackgroundDrawable(R.drawable.headset_button_bk_video);
        if (!connectCamera()) {
            finish2();
            return false;
        }
        IntentFilter intentFilter = new IntentFilter("android.intent.action.MEDIA_MOUNTED");
        intentFilter.addAction("android.intent.action.MEDIA_EJECT");
        intentFilter.addAction("android.intent.action.MEDIA_UNMOUNTED");
        intentFilter.addAction("android.intent.action.MEDIA_SCANNER_STARTED");
        intentFilter.addAction("android.intent.action.MEDIA_SCANNER_FINISHED");
        // The media broadcasts carry file-scheme data, so without this scheme the filter would not
        // match them.
        intentFilter.addDataScheme("file");
        this.storageReceiver = new StorageStateReceiver();
        registerReceiver2(this.storageReceiver, intentFilter);
        this.storageStatus = MediaSaver.getAvailableSpace(this.cameraSettings.getSaveDirectory());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                VideoCamera.this.updateStorageNotice();
            }
        }, 200);
        if (this.previewStarted) {
            this.previewStartTime = SystemClock.uptimeMillis();
            // Polls every 100 ms so a rotation change soon after resume restarts the preview in
            // the new orientation.
            this.handler.sendEmptyMessageDelayed(3, 100);
            this.shutterButton.setEnabled(true);
        }
        restoreTempState();
        this.recorder.restoreClipDuration();
        return true;
    }

    @Override
    public void onCreate2() {
        super.onCreate2();
        initRecordingViews();
        this.ghostImage = (ImageView) findViewById2(R.id.ghost_image);
        this.ghostImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.commitButton = (RotateImageView) findViewById2(R.id.video_commit_button);
        this.commitButton.setOnClickListener(this);
        this.cancelButton = (RotateImageView) findViewById2(R.id.video_cancel_button);
        this.cancelButton.setOnClickListener(this);
        // Starting with now means remote triggers in the first 4000 ms are ignored.
        this.lastPauseTime = System.currentTimeMillis();
        // The recorder is made last; its constructor reads the shared clip list and creates the
        // RenderScript context.
        this.recorder = createRecorder();
    }

    /**
     * The running segment is stopped first so the finished clip is in the list before the save
     * decision. Pending message 8 is dropped so no ghost image appears after it was hidden. With
     * clips the state is saved; otherwise has_data is cleared.
     */
    @Override
    public void onStop2() {
        super.onStop2();
        onRecordingPaused();
        hideGhostImage();
        this.handler.removeMessages(8);
        if (this.recorder.hasClips()) {
            saveTempState();
        } else {
            clearTempData(getAppContext());
        }
    }

    @Override
    public void onPause2() {
        super.onPause2();
        // The camera is released on every pause and any output descriptor closed; onResume2
        // reconnects.
        releaseCamera();
        if (this.recorder != null) {
            this.recorder.closeFileDescriptor();
        }
        if (this.storageReceiver != null) {
            // Unregistered and set to null so onResume2 can register a fresh receiver.
            unregisterReceiver2(this.storageReceiver);
            this.storageReceiver = null;
        }
    }

    /**
     * Drops listeners and the RenderScript context. Old temp files are cleared only when merge
     * state is neither 1 nor 2, the shared list holds no clips, and no saved state is flagged,
     * because a merge or a later restore still needs those files.
     */
    @Override
    public void onDestroy2() {
        super.onDestroy2();
        findViewById2(R.id.camera_preview).setOnTouchListener(null);
        if (renderScript != null) {
            renderScript.destroy();
        }

        if (this.imageSizeButton != null) {
            this.imageSizeButton.setImageSizeSettingChangeListener(null);
        }
        if (this.timerButton != null) {
            this.timerButton.setOnVideoTimerSettingChangeListener(null);
        }
        if (this.focusModeIndicator != null) {
            this.focusModeIndicator.setOnSettingChangedListener(null);
        }
        if (this.timerResetButton != null) {
            this.timerResetButton.setOnClickListener(null);
        }
        int mergeState = CameraApp.getMergeState();
        if (mergeState != 1 && mergeState != 2) {
            VideoClipList clipList = CameraApp.getVideoClipList();
            if (clipList == null || clipList.getClipCount() == 0) {
                if (!activity.getSharedPreferences("temp_video_pref", Context.MODE_PRIVATE).getBoolean("has_data", false)) {
                    clearOldTempFiles();
                }
            }
        }
    }

    /**
     * While recording, only setPanelsVisible runs. Otherwise the base layout is applied, then
     * either the paused controls with commit and cancel or the idle state. Clip controls are fully
     * opaque in mode 2 and faded to 96 elsewhere, and the ghost image shows only in mode 2. The
     * reset button shows only with the ghost image and a limit above 0.
     */
    @Override
    protected void applyDisplaySize(int sizeMode) {
        if (this.recording) {
            setPanelsVisible(sizeMode, this.recording);
            return;
        }
        int ghostVisibility;
        super.applyDisplaySize(sizeMode);
        if (recorder.hasClips()) {
            showPausedControls();
            int alpha = sizeMode == 2 ? 255 : 96;
            ghostVisibility = sizeMode == 2 ? View.VISIBLE : View.GONE;
            // Cancel depends on the cursor, not the list size, since removal takes the clip before
            // the cursor.
            if (this.recorder.getClipIndex() > 0) {
                this.cancelButton.setVisibility(View.VISIBLE);
            } else {
                this.cancelButton.setVisibility(View.GONE);
            }
            this.commitButton.setVisibility(View.VISIBLE);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                this.commitButton.setImageAlpha(alpha);
                this.cancelButton.setImageAlpha(alpha);
            } else {
                this.commitButton.setAlpha(alpha);
                this.cancelButton.setAlpha(alpha);
            }
        } else {
            this.commitButton.setVisibility(View.GONE);
            this.cancelButton.setVisibility(View.GONE);
            if (isPauseEnabled()) {
                showIdleControls();
            }
            ghostVisibility = View.GONE;
        }
        this.ghostImage.setVisibility(ghostVisibility);
        if (ghostVisibility == View.VISIBLE && this.originalDuration > 0) {
            this.timerResetButton.setVisibility(View.VISIBLE);
        } else {
            this.timerResetButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // Commit, timer reset and cancel are handled here; any other view goes to the base class.
        if (view == this.commitButton) {
            openVideoPreview();
        } else if (view == this.timerResetButton) {
            resetTimer();
        } else if (view == this.cancelButton) {
            showDeleteClipDialog();
        } else {
            super.onClick(view);
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // A back key-up is consumed while the recorder reports merging, so the dialog cannot be
        // dismissed that way; every other key goes to the base class.
        if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP || this.recorder == null || !this.recorder.merging) {
            return super.onKey(dialog, keyCode, event);
        }
        return true;
    }

    /**
     * Handles touches only after the base class accepts them, and swallows all events while a
     * snapshot is pending. A tap is ACTION_DOWN followed by ACTION_UP with no extra pointer or
     * cancel in between. Only a completed tap reaches the focus manager.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean tapped = false;
        if (!super.onTouch(view, event)) {
            return false;
        }
        if (this.snapshotInProgress) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.touchDown = true;
                break;
            case MotionEvent.ACTION_UP:
                tapped = this.touchDown;
                this.touchDown = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
                this.touchDown = false;
                break;
        }
        if (tapped) {
            this.focusManager.onTouchFocus(event);
        }
        return true;
    }

    /**
     * A camera without the requested profile keeps the previous profile and preview size, and a
     * toast reports the failure.
     */
    protected void updateVideoProfile(int quality) {
        if (CamcorderProfile.hasProfile(this.cameraId, quality)) {
            this.videoProfile = CamcorderProfile.get(this.cameraId, quality);
            updatePreviewSizes();
            AppLog.info("VideoCameraActivity", "updateImageSize q:" + quality + " vw:" + this.videoProfile.videoFrameWidth + " vh:" + this.videoProfile.videoFrameHeight + " frameRate:" + this.videoProfile.videoFrameRate);
            return;
        }
        ToastHelper.showToast(getAppContext(), R.string.msg_failed_set_image_size, 1).show();
    }

    @Override
    public boolean onBackPressed2() {
        // Returning false while paused leaves the key unhandled here.
        if (this.isPaused) {
            return false;
        }
        if (this.recording) {
            // Back during recording only ends the segment and does not leave the screen.
            pauseRecording(false);
        } else if (!dismissPopups()) {
            // With clips pending, leaving asks whether to merge or discard them; with none the
            // base behaviour applies.
            if (recorder.hasClips()) {
                showDiscardDialog();
            } else {
                return super.onBackPressed2();
            }
        }
        return false;
    }

    @Override
    protected void initCameraView() {
        setContentView2(R.layout.video_camera);
    }

    @Override
    protected void onCameraReady() {
        super.onCameraReady();
        // A merge still running when the camera becomes ready shows the progress popup again.
        if (this.recorder.merging) {
            showProgress(getString2(R.string.progress_merging_video));
        }
    }

    @Override
    public void onTimeSet(int milliSecond) {
        // A new limit from the timer popup replaces both the remaining and original values and is
        // stored, so it survives the next loadVideoSettings.
        this.maxDuration = milliSecond;
        this.originalDuration = this.maxDuration;
        saveDuration(this.maxDuration);
        updateIndicators();
    }

    @Override
    protected boolean isPreviewStarted() {
        return this.previewStarted;
    }

    @Override
    protected boolean canOpenThumbnail() {
        return !this.recording;
    }

    /**
     * Relies on initIndicators having already found the timer, reset and focus mode views;
     * initializeControls calls it first.
     */
    @Override
    protected void createRotatableViews() {
        super.createRotatableViews();
        this.rotatableViews.add(this.timerButton);
        this.rotatableViews.add(this.timerResetButton);
        this.rotatableViews.add(this.focusModeIndicator);
        this.rotatableViews.add(this.commitButton);
        this.rotatableViews.add(this.cancelButton);
    }

    @Override
    protected void initRecordingViews() {
        super.initRecordingViews();
        Resources resources = getResources();
        this.recordingIcon = resources.getDrawable(R.drawable.ic_recording_indicator);
        this.recordingIcon.setBounds(0, 0, this.recordingIcon.getIntrinsicWidth(), this.recordingIcon.getIntrinsicHeight());
        this.readyIcon = resources.getDrawable(R.drawable.ic_recording_indicator_ready);
        // The ready icon gets the recording icon's intrinsic size, so both occupy the same space
        // next to the timer text.
        this.readyIcon.setBounds(0, 0, this.recordingIcon.getIntrinsicWidth(), this.recordingIcon.getIntrinsicHeight());
        this.recordingIcon.setColorFilter(null);
        this.readyIcon.setColorFilter(null);
    }

    @Override
    protected void onCameraStarted() {
        // Parameters are read from CameraManager when available, and the video preference group is
        // then built from them and filtered against the intent.
        Camera.Parameters parameters = CameraManager.getInstance().getParameters();
        if (parameters != null) {
            this.cameraParameters = parameters;
        }
        this.preferenceGroup = filterVideoPreferences(new CameraSettings(getActivity2(), this.cameraParameters, CameraManager.getInstance().getCameraInfos()).load(R.xml.video_preferences));
    }

    @Override
    protected boolean isRecordingTime() {
        // Same rule as isTimeShown but tolerant of a recorder that does not exist yet.
        return this.recording || this.maxDuration > 0 || (this.recorder != null && this.recorder.hasClips());
    }

    /**
     * Binds flash, image size, timer and focus mode controls to the video preference group. The
     * timer popup starts from the current limit and reports changes to onTimeSet. The timer and
     * focus mode buttons are added to controlButtons, which setPanelsVisible hides while
     * recording.
     */
    @Override
    protected void initIndicators() {
        super.initIndicators();
        this.flashIndicator.setPreferece((IconListPreference) this.preferenceGroup.findPreference("pref_camera_video_flashmode_key"));
        this.imageSizeButton.initialize(this.preferenceGroup, CameraSettings.getVideoSizes(this.cameraId), this, true);
        this.timerButton = (VideoTimerSettingButton) findViewById2(R.id.video_timer_button);
        this.timerButton.showPopup(this.maxDuration, this);
        this.timerResetButton = (RotateImageView) findViewById2(R.id.video_timer_reset_button);
        this.timerResetButton.setOnClickListener(this);
        this.focusModeIndicator = (IndicatorButton) findViewById2(R.id.video_focusmode_indicator);
        IconListPreference iconListPreference = (IconListPreference) this.preferenceGroup.findPreference("pref_camera_focusmode_video_key");
        this.focusModeIndicator.setPreferece(iconListPreference);
        this.focusModeIndicator.setOnSettingChangedListener(this);
        this.controlButtons.add(this.timerButton);
        this.controlButtons.add(this.focusModeIndicator);
    }

    /**
     * Owns one MediaRecorder per segment and the clip list. A segment goes initializeRecorder,
     * startRecordingFile, stopRecordingFile, then releaseRecorder. In pause mode each finished
     * file becomes a clip in a temp folder; otherwise it goes straight into the media store.
     */
    public class VideoRecorder implements MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener {
        /**
         * Created at start with duration 0 and filled in by stopRecordingFile.
         */
        protected VideoClip clip;
        /**
         * Taken from CameraApp, so it survives this screen; restoreTempState may replace it.
         */
        protected VideoClipList clipList;
        /**
         * Worked out only while the list is empty, so every later clip reuses the first clip's
         * rotation.
         */
        private int orientationHint;
        /**
         * Output path of the segment in progress, cleared by releaseRecorder; deleteEmptyFile and
         * stopRecordingFile work on it.
         */
        private String currentPath;
        protected String outputPath;
        protected Uri outputUri;
        protected MediaRecorder mediaRecorder;
        /**
         * onKey and onCameraReady read it to keep the merge progress in front.
         */
        private boolean merging = false;
        /**
         * Sum of recorded clip durations in ms, changed with each clip added or discarded and
         * rebuilt by restoreClipDuration.
         */
        protected int totalDuration = 0;
        /**
         * When set, configureRecorder writes to this descriptor instead of a file path.
         */
        private ParcelFileDescriptor fileDescriptor;

        protected VideoRecorder() {
            this.clipList = CameraApp.getVideoClipList();
            closeFileDescriptor();
            // The context is stored in the outer renderScript field, which onDestroy2 destroys.
            renderScript = RenderScript.create(getAppContext());
        }

        private void startRecordingFile() {
            // The clip is created before start so it carries this segment's path; if start throws,
            // it is replaced on the next attempt.
            this.clip = new VideoClip(this.currentPath, 0);
            this.mediaRecorder.start();
        }

        private String joinClipPaths() {
            return clipList.joinClipPaths();
        }

        /**
         * Returns a new path in files/video_temp named by the current time in ms; a plain file in
         * the way is deleted, and the folder is created when missing.
         */
        private String createOutputPath() {
            File file = new File(getAppContext().getFilesDir(), "video_temp");
            if (file.exists()) {
                if (file.isFile()) {
                    file.delete();
                }
            } else {
                file.mkdir();
            }
            return new File(file, String.valueOf(System.currentTimeMillis())).getPath();
        }

        /**
         * Returns false without a camera or a surface. Otherwise it creates a recorder, unlocks
         * the camera, configures and prepares it. A failed prepare releases the recorder and
         * relocks the camera. The error and info listeners are attached only after a successful
         * prepare.
         */
        private boolean initializeRecorder() {
            AppLog.info("VideoCameraActivity", "initializeRecorder");
            if (camera == null) {
                return false;
            }
            if (surfaceHolder == null) {
                AppLog.info("VideoCameraActivity", "Surface holder is null. Wait for surface changed.");
                return false;
            }
            this.mediaRecorder = new MediaRecorder();
            try {
                // MediaRecorder needs the camera unlocked; the failure paths here and in
                // startVideoRecording call camera.lock() to take it back.
                camera.unlock();
            } catch (RuntimeException e) {
                e.printStackTrace();
                AppLog.warning("VideoCameraActivity", "Failed to unlock camera device when init recorder. :" + e.getMessage());
                return false;
            }
            configureRecorder();
            try {
                mediaRecorder.prepare();
            } catch (Exception e) {
                AppLog.error("VideoCameraActivity", "prepare failed for " + currentPath, e);
                releaseRecorder();
                camera.lock();
                ToastHelper.showToast(getAppContext(), R.string.msg_failed_to_mediarecorder_prepare, 1).show();
                return false;
            }
            mediaRecorder.setOnErrorListener(this);
            mediaRecorder.setOnInfoListener(this);
            return true;
        }

        /**
         * Safe to call when no recorder exists; currentPath is always cleared, so a later stop has
         * no path to use.
         */
        private void releaseRecorder() {
            AppLog.info("VideoCameraActivity", "Releasing media recorder.");
            if (mediaRecorder != null) {
                //delete cancelled file
                deleteEmptyFile();
                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder = null;
            }
            currentPath = null;
        }

        /**
         * Removes the clip before the cursor, deletes its file and takes its time off the total.
         * With ghost images on, the overlay moves to the new last clip or hides. The removed
         * clip's cached frame is recycled last, after the overlay no longer shows it.
         */
        private void discardLastClip() {
            VideoClip lastClip = clipList.removeLastClip();
            if (lastClip != null) {
                new File(lastClip.path).delete();
                totalDuration -= lastClip.duration;
                // The clip's time goes back to the remaining limit that it was taken from.
                if (originalDuration > 0) {
                    reduceMaxDuration(-lastClip.duration);
                }
                if (isGhostImageEnabled()) {
                    if (clipList.getClipCount() > 0) {
                        showGhostImage(loadLastClipBitmap(), 96);
                    } else {
                        showGhostImage(null, 96);
                    }
                }
                if (lastClip.thumbnail != null) {
                    lastClip.thumbnail.recycle();
                    lastClip.thumbnail = null;
                }
            }
        }

        /**
         * Returns the clip before the cursor's cached frame, reading the last frame from its file
         * when the cache is empty or recycled; null when the cursor is at 0.
         */
        private Bitmap loadLastClipBitmap() {
            VideoClip currentClip = clipList.getCurrentClip();
            if (currentClip == null) {
                return null;
            }
            Bitmap bitmap = currentClip.thumbnail;
            if (bitmap == null || bitmap.isRecycled()) {
                return loadVideoFrame(currentClip.path);
            }
            return bitmap;
        }

        private void clearAllClips() {
            // Thumbnails are recycled and the list emptied, but the files stay; deleteClipFiles
            // removes them first when needed.
            clipList.recycleClips();
            totalDuration = 0;
            CameraApp.getFrameCache().clear();
        }

        /**
         * File.length is 0 for a missing file too, in which case delete fails and nothing is
         * logged.
         */
        private void deleteEmptyFile() {
            if (currentPath != null) {
                File file = new File(currentPath);
                if (file.length() == 0 && file.delete()) {
                    AppLog.info("VideoCameraActivity", "Empty video file deleted: " + currentPath);
                    currentPath = null;
                }
            }
        }

        private void closeFileDescriptor() {
            if (fileDescriptor != null) {
                try {
                    fileDescriptor.close();
                } catch (IOException e) {
                    AppLog.error("VideoCameraActivity", "Fail to close closeVideoFileDescriptor", e);
                }
                fileDescriptor = null;
            }
        }

        protected Bitmap loadVideoFrame(String path) {
            int rotation = getImageRotation();
            AppLog.info("VideoCameraActivity", "loadVideoImage rotation:" + rotation);
            return VideoFileUtils.readLastFrame(path, 0.5f, rotation, frontFacing);
        }

        /**
         * The NEW_VIDEO broadcast goes out only when the media store insert returned a uri.
         */
        protected Uri insertClipUri(String path, int duration) {
            Uri insertVideoUri = VideoFileUtils.insertVideoUri(mediaStore, videoProfile.fileFormat, path, videoProfile.videoFrameWidth, videoProfile.videoFrameHeight, duration, locationManager.getCurrentLocation());
            if (insertVideoUri != null) {
                sendBroadcast(new Intent("android.hardware.action.NEW_VIDEO", insertVideoUri));
            }
            return insertVideoUri;
        }

        /**
         * Sets the recorder up in the order MediaRecorder needs: camera, audio and video sources,
         * then profile, limits, output, preview surface and size cap. Pause mode forces the shared
         * profile's fileFormat to 2 and writes to a temp file; otherwise the final path from
         * cameraSettings is used. The orientation hint is computed only for the first clip.
         */
        protected void configureRecorder() {
            mediaRecorder.setCamera(camera);
            if (isAudioRecorded()) {
                mediaRecorder.setAudioSource(5);
            }
            mediaRecorder.setVideoSource(1);
            boolean pauseMode = isPauseEnabled();
            if (pauseMode && videoProfile.fileFormat != 2) {
                videoProfile.fileFormat = 2;
            }
            mediaRecorder.setProfile(videoProfile);
            setRecorderMaxDuration();
            Location location = locationManager.getCurrentLocation();
            if (location != null) {
                mediaRecorder.setLocation((float) location.getLatitude(), (float) location.getLongitude());
            }
            if (fileDescriptor != null) {
                mediaRecorder.setOutputFile(fileDescriptor.getFileDescriptor());
            } else {
                if (pauseMode) {
                    currentPath = createOutputPath();
                } else {
                    currentPath = cameraSettings.buildVideoPath(videoProfile.fileFormat);
                }
                AppLog.info("VideoCameraActivity", "New video filename: " + currentPath);
                mediaRecorder.setOutputFile(currentPath);
            }
            mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
            // The cap keeps 50000000 bytes free; a value the recorder rejects is logged and
            // recording goes on without a cap.
            long maxFileSize = storageStatus - 50000000;
            try {
                mediaRecorder.setMaxFileSize(maxFileSize);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                AppLog.warning("VideoCameraActivity", "Failed to setMaxFileSize() size:" + maxFileSize);
            }
            int rotation = 0;
            if (!hasClips()) {
                // An unknown device orientation of -1 leaves the rotation at 0.
                if (orientationDegrees != -1) {
                    Camera.CameraInfo cameraInfo = CameraManager.getInstance().getCameraInfos()[cameraId];
                    if (cameraInfo.facing == 1) {
                        // Facing 1 subtracts the device angle and others add it, e.g. a sensor at
                        // 270 with the device at 90 gives (270-90+360)%360 = 180, and a sensor at
                        // 90 with the device at 90 gives 180.
                        rotation = ((cameraInfo.orientation - orientationDegrees) + 360) % 360;
                    } else {
                        rotation = (cameraInfo.orientation + orientationDegrees) % 360;
                    }
                }
                orientationHint = rotation;
            }
            mediaRecorder.setOrientationHint(orientationHint);
        }

        /**
         * Never goes below 0, e.g. 5000 minus a 5200 ms clip gives 0; discardLastClip passes a
         * negative value to give time back.
         */
        protected void reduceMaxDuration(int duration) {
            maxDuration -= duration;
            if (maxDuration < 0) {
                maxDuration = 0;
            }
        }

        /**
         * Reads the clip's last frame on a new thread, stores it as the clip's thumbnail and sends
         * message 8 so the handler shows it. Nothing starts while paused or with ghost images off,
         * and a result that arrives after a pause is not shown.
         */
        protected void generateGhostImage(final VideoClip videoClip) {
            if (!isPaused && isGhostImageEnabled()) {
                final int rotation = getImageRotation();
                AppLog.info("VideoCameraActivity", "makeGhostImage :" + rotation + " invert:" + frontFacing);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        videoClip.thumbnail = VideoFileUtils.readLastFrame(videoClip.path, 0.5f, rotation, frontFacing);
                        if (!isPaused) {
                            handler.sendMessage(handler.obtainMessage(8, videoClip.thumbnail));
                        }
                    }
                }).start();
            }
        }

        /**
         * Deletes each existing regular file in the array and then clears the list and total.
         */
        protected void deleteClipFiles(String[] clipFileList) {
            for (String path : clipFileList) {
                File file = new File(path);
                if (file.exists() && file.isFile()) {
                    file.delete();
                }
            }
            clearAllClips();
        }

        protected long getTotalDuration() {
            return totalDuration;
        }

        protected void addClip(VideoClip videoClip) {
            clipList.addClip(videoClip);
        }

        protected void setRecorderMaxDuration() {
            try {
                // maxDuration 0 is passed as is when there is no limit; a failure is only logged.
                mediaRecorder.setMaxDuration(maxDuration);
            } catch (RuntimeException e) {
                e.printStackTrace();
                AppLog.info("VideoCameraActivity", "Failed to setMaxDuration :" + maxDuration);
            }
        }

        @Override
        public void onError(MediaRecorder mediaRecorder, int what, int extra) {
            AppLog.warning("VideoCameraActivity", "MediaRecorder error. what=" + what + ". extra=" + extra);
            ToastHelper.showToast(getAppContext(), R.string.msg_failed_to_start_record, 1).show();
            // The recorder error stops the segment as a normal stop would, and storage is read
            // again since a full disk is one cause.
            stopVideoRecording();
            refreshStorageStatus();
        }

        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {
            // Only the two limit events are handled; other info codes are ignored.
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                onMaxDurationReached();
            } else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                onMaxFileSizeReached();
            }
        }

        /**
         * Returns the cursor position, not the list size; getClipCount and hasClips use the size
         * instead.
         */
        public int getClipIndex() {
            return clipList.getClipIndex();
        }

        /**
         * Finishes the segment. Listeners are removed first so no callback arrives during stop. A
         * failed stop deletes the file, adds no clip and shows the previous clip's frame again. On
         * success the file's duration becomes a clip in pause mode; otherwise the file is added to
         * the media store.
         */
        protected void stopRecordingFile() {
            this.mediaRecorder.setOnErrorListener(null);
            this.mediaRecorder.setOnInfoListener(null);
            try {
                this.mediaRecorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
                ToastHelper.showToast(VideoCamera.this.getAppContext(), R.string.msg_failed_to_stop_record, 0).show();
                if (soundPlayer != null) {
                    soundPlayer.release();
                }
                AppLog.error("VideoCameraActivity", "stop fail", e);
                if (this.currentPath != null) {
                    deleteVideoFile(this.currentPath);
                }
                if (VideoCamera.this.isGhostImageEnabled() && this.clipList.getClipCount() > 0) {
                    showGhostImage(loadLastClipBitmap(), 96);
                }
                return;
            }
            int duration = VideoCamera.this.getClipDuration(this.currentPath);
            if (VideoCamera.this.isPauseEnabled()) {
                this.clip.duration = duration;
                this.clipList.addClip(this.clip);
                // E.g. a 60000 ms limit and a 20000 ms clip leave totalDuration 20000 and
                // maxDuration 40000.
                this.totalDuration += duration;
                // The remaining limit shrinks by each clip so the next segment's setMaxDuration
                // covers only what is left; resetTimer restores it from
                // originalDuration.
                reduceMaxDuration(duration);
                generateGhostImage(this.clip);
            } else {
                this.outputPath = this.currentPath;
                this.outputUri = insertClipUri(this.outputPath, duration);
            }
        }

        protected ArrayList<VideoClip> getClips() {
            // Returns the live list, so changes to it change the recorder's clips.
            return this.clipList.getClips();
        }

        protected String[] getClipPaths() {
            return this.clipList.toPathArray();
        }

        protected int getClipCount() {
            return this.clipList.getClipCount();
        }

        /**
         * Adds the orientation hint for facing cameras and subtracts it otherwise, then the
         * camera's display rotation, mod 360; Java's % keeps the sign, e.g. a back camera with
         * hint 270 and rotation 0 gives -270.
         */
        protected int getImageRotation() {
            AppLog.info("VideoCameraActivity", "getImageRotation  mDisplayOrientation:" + cameraRotation + " rotationHint:" + orientationHint);
            return ((frontFacing ? 1 : -1) * orientationHint + cameraRotation) % 360;
        }

        protected boolean hasClips() {
            // Also covers a null list, which restoreTempState can leave when the app-wide list is
            // missing.
            return this.clipList != null && this.clipList.getClipCount() > 0;
        }

        protected void restoreClipDuration() {
            if (this.clipList == null) {
                this.totalDuration = 0;
            } else {
                // Rebuilt from the clip durations, so it matches whatever list restoreTempState or
                // CameraApp supplied.
                this.totalDuration = this.clipList.sumDuration();
            }
        }
    }

    /**
     * Eject stops recording; mount and scanner finish reload the last thumbnail. Storage status is
     * refreshed for eject, mount and scanner finish, while unmount, scanner start and unknown
     * actions skip the refresh.
     */
    private class StorageStateReceiver extends BroadcastReceiver {
        private StorageStateReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean refresh = true;
            String action = intent.getAction();
            if (action.equals("android.intent.action.MEDIA_EJECT")) {
                stopVideoRecording();
            } else if (action.equals("android.intent.action.MEDIA_MOUNTED")) {
                if (VideoCamera.this.mediaStore != null) {
                    VideoCamera.this.loadLastThumbnail(VideoCamera.this.mediaStore);
                }
            } else if (action.equals("android.intent.action.MEDIA_UNMOUNTED")) {
                refresh = false;
            } else if (action.equals("android.intent.action.MEDIA_SCANNER_STARTED")) {
                ToastHelper.showToast(getActivity2(), getResources().getString(R.string.wait), 1).show();
                refresh = false;
            } else if (action.equals("android.intent.action.MEDIA_SCANNER_FINISHED")) {
                if (VideoCamera.this.mediaStore != null) {
                    VideoCamera.this.loadLastThumbnail(VideoCamera.this.mediaStore);
                }
            } else {
                refresh = false;
            }
            if (refresh) {
                refreshStorageStatus();
            }
        }
    }

    /**
     * Clips plus an insertion cursor: new clips go in at the cursor and move it forward, and
     * removal takes the clip just before it. Parcels carry the clips and then the cursor, matching
     * the order createFromParcel reads.
     */
    public static class VideoClipList implements Parcelable {
        public static final Parcelable.Creator<VideoClipList> CREATOR = new Parcelable.Creator<VideoClipList>() {
            @Override
            public VideoClipList createFromParcel(Parcel parcel) {
                return new VideoClipList(parcel);
            }

            @Override
            public VideoClipList[] newArray(int size) {
                return new VideoClipList[size];
            }
        };
        private ArrayList<VideoClip> clips;
        /**
         * Normally between 0 and the list size; every removal or lookup checks it against the
         * size.
         */
        private int clipIndex;

        public VideoClipList() {
            this.clips = new ArrayList<>();
            this.clipIndex = 0;
        }

        private VideoClipList(Parcel parcel) {
            this.clips = new ArrayList<>();
            parcel.readTypedList(this.clips, VideoClip.CREATOR);
            this.clipIndex = parcel.readInt();
        }

        public int getClipIndex() {
            return clipIndex;
        }

        public void setClipIndex(int index) {
            // A value larger than the list size is ignored and the old cursor kept.
            if (index <= clips.size()) {
                clipIndex = index;
            }
        }

        /**
         * E.g. clips [A, B, C] with cursor 1: adding D gives [A, D, B, C] and cursor 2. A cursor
         * beyond the list appends instead and moves the cursor to the end.
         */
        public void addClip(VideoClip videoClip) {
            if (this.clipIndex <= this.clips.size()) {
                this.clips.add(this.clipIndex++, videoClip);
                return;
            }
            this.clips.add(videoClip);
            this.clipIndex = this.clips.size();
        }

        public VideoClip removeClipAt(int index) {
            // Out-of-range indexes return null; the cursor is not adjusted.
            return (index < 0 || index >= this.clips.size()) ? null : this.clips.remove(index);
        }

        public ArrayList<VideoClip> getClips() {
            return this.clips;
        }

        public VideoClip removeLastClip() {
            // Returns null when nothing is before the cursor or the cursor is out of range;
            // otherwise the cursor drops by one and that clip is removed.
            if (this.clipIndex < 1 || this.clipIndex > this.clips.size()) {
                return null;
            }
            this.clipIndex--;
            return this.clips.remove(this.clipIndex);
        }

        public VideoClip getClipAt(int index) {
            return (index < 0 || index >= this.clips.size()) ? null : this.clips.get(index);
        }

        /**
         * Produces entries like "/a<TAB>1200,/b<TAB>800," with a trailing comma, the format
         * restoreTempState splits on comma and tab.
         */
        public String joinClipPaths() {
            StringBuilder stringBuilder = new StringBuilder();
            for (VideoClip videoClip : this.clips) {
                stringBuilder.append(videoClip.path + "\t" + videoClip.duration + ",");
            }
            return stringBuilder.toString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public String[] toPathArray() {
            int clipCount = this.clips.size();
            String[] retVal = new String[clipCount];
            for (int i = 0; i < clipCount; i++) {
                retVal[i] = this.clips.get(i).path;
            }
            return retVal;
        }

        public int getClipCount() {
            return this.clips.size();
        }

        /**
         * Adds up durations as int ms.
         */
        public int sumDuration() {
            int sum = 0;
            for (VideoClip videoClip : this.clips) {
                sum += videoClip.duration;
            }
            return sum;
        }

        public VideoClip getCurrentClip() {
            // The clip just before the cursor, or null when there is none.
            int index = this.clipIndex - 1;
            return (index < 0 || index >= this.clips.size()) ? null : clips.get(index);
        }

        /**
         * Frees each cached frame, empties the list and resets the cursor; the clip files
         * themselves are left alone.
         */
        public void recycleClips() {
            for (VideoClip videoClip : this.clips) {
                if (videoClip.thumbnail != null) {
                    videoClip.thumbnail.recycle();
                    videoClip.thumbnail = null;
                }
            }
            this.clips.clear();
            this.clipIndex = 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeTypedList(this.clips);
            parcel.writeInt(this.clipIndex);
        }
    }

    /**
     * Only path and duration cross a parcel; the thumbnail is a cache and is null after
     * unparcelling.
     */
    public static class VideoClip implements Parcelable {
        public static final Parcelable.Creator<VideoClip> CREATOR = new Parcelable.Creator<VideoClip>() {
            @Override
            public VideoClip createFromParcel(Parcel parcel) {
                return new VideoClip(parcel);
            }

            @Override
            public VideoClip[] newArray(int size) {
                return new VideoClip[size];
            }
        };
        /**
         * Last frame of the clip, filled by generateGhostImage and recycled when the clip is
         * discarded or the list cleared.
         */
        public Bitmap thumbnail;
        public String path;
        public int duration;

        private VideoClip(Parcel parcel) {
            this.path = parcel.readString();
            this.duration = parcel.readInt();
        }

        VideoClip(String path, int duration) {
            this.path = path;
            this.duration = duration;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(this.path);
            parcel.writeInt(this.duration);
        }
    }

    protected class VideoHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            // Case 3 restarts the preview after a display rotation change when not recording and
            // keeps polling every 100 ms for 5000 ms; 4 lets the screen turn off; 5 refreshes the
            // timer; 6 enables the shutter; 7 stops and resets the limit; 8 shows a ghost frame.
            switch (message.what) {
                case 3:
                    if (TimeFormatter.getDisplayRotation(getActivity2()) != displayOrientation && !recording) {
                        startPreviewNow();
                    }
                    if (SystemClock.uptimeMillis() - previewStartTime < 5000) {
                        handler.sendEmptyMessageDelayed(3, 100);
                    }
                    break;
                case 4:
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
                case 5:
                    updateTimeDisplay();
                    break;
                case 6:
                    shutterButton.setEnabled(true);
                    break;
                case 7:
                    VideoCamera.this.stopVideoRecording();
                    VideoCamera.this.resetTimer();
                    break;
                case 8:
                    showGhostImage((Bitmap) message.obj, 96);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Captures the location at the moment of the snapshot, so the saved image carries that fix and
     * not a later one.
     */
    private final class SnapshotCallback implements Camera.PictureCallback {
        Location location;

        public SnapshotCallback(Location location) {
            this.location = location;
        }

        /**
         * Saves the JPEG through MediaSaver using a title cut from the file name before its first
         * dot. A null uri or a RemoteException stops here with no thumbnail or broadcast. The
         * thumbnail is posted to the UI thread; the new-picture broadcast is sent from the calling
         * thread.
         */
        private void saveSnapshot(byte[] jpeg, Location location) {
            long dateTaken = System.currentTimeMillis();
            String fileName = cameraSettings.buildImageFileName();
            String title = fileName.substring(0, fileName.indexOf("."));
            int orientation = ExifHelper.getOrientation(jpeg);
            Camera.Size pictureSize = cameraParameters.getPictureSize();
            Uri uri;
            try {
                uri = MediaSaver.addImage(getAppContext(), mediaStore, cameraSettings.getSaveDirectory(), title, dateTaken, location, orientation, jpeg, pictureSize.width, pictureSize.height);
                if (uri == null) {
                    return;
                }
            } catch (RemoteException e) {
                return;
            }
            // The decode factor is the power of two at or below the rounded-up width ratio, e.g.
            // 3264 over a 1080 frame gives 4 and 1920 over 1080 gives 2.
            int inSampleSize = Integer.highestOneBit((int) Math.ceil((double) cameraParameters.getPictureSize().width / previewFrame.getWidth()));
            lastThumbnail = Thumbnail.createThumbnail(jpeg, orientation, inSampleSize, uri);
            if (lastThumbnail != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        VideoCamera.this.thumbnailButton.setBitmap(VideoCamera.this.lastThumbnail.getBitmap());
                    }
                });
            }
            TimeFormatter.broadcastNewPicture(getAppContext(), uri);
        }

        @Override
        public void onPictureTaken(byte[] jpeg, Camera camera) {
            AppLog.info("VideoCameraActivity", "onPictureTaken");
            // The flag is cleared at once on the callback's thread, while the UI reset is posted
            // to the handler before the slower save begins.
            snapshotInProgress = false;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setSnapshotMode(false);
                }
            });
            saveSnapshot(jpeg, this.location);
        }
    }

    /**
     * Keeps one focus area and one metering area whose rects are overwritten on each tap, and a
     * matrix from view to camera coordinates set by mapFocusMatrix. startVideoRecording and
     * stopVideoRecording read its focusing flag.
     */
    private class TouchFocusManager implements Camera.AutoFocusCallback {
        /**
         * True from startFocus until onAutoFocus or cancelFocus; while true, taps are ignored and
         * recording cannot start.
         */
        private boolean focusing;
        private FocusIndicatorView focusIndicator;
        private int focusIndicatorSize;
        private ArrayList<Camera.Area> focusAreas;
        private Matrix focusMatrix;
        private ArrayList<Camera.Area> meteringAreas;
        private View previewView;
        private View rotateLayout;

        public TouchFocusManager() {
            this.rotateLayout = VideoCamera.this.findViewById2(R.id.focus_indicator_rotate_layout);
            this.focusIndicator = (FocusIndicatorView) VideoCamera.this.findViewById2(R.id.focus_indicator);
            this.previewView = VideoCamera.this.findViewById2(R.id.camera_preview);
            this.focusIndicatorSize = VideoCamera.this.getResources().getDimensionPixelSize(R.dimen.focus_indicator_size_video);
            this.focusMatrix = new Matrix();
            this.focusAreas = new ArrayList<>();
            this.focusAreas.add(new Camera.Area(new Rect(), 1));
            this.meteringAreas = new ArrayList<>();
            this.meteringAreas.add(new Camera.Area(new Rect(), 1));
        }

        /**
         * Clears the flag before talking to the camera, so a failed cancel still lets recording
         * start.
         */
        private void cancelFocus() {
            this.focusing = false;
            if (camera != null) {
                try {
                    VideoCamera.this.camera.cancelAutoFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.info("VideoCameraActivity", "Failed to cancelFocus. :" + e.getMessage());
                }
            }
            this.focusIndicator.clear();
        }

        private void startFocus() {
            // The flag goes up before autoFocus, so a second tap during the call is ignored; an
            // exception from autoFocus is only logged.
            this.focusing = true;
            if (camera != null) {
                try {
                    camera.autoFocus(this);
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.info("VideoCameraActivity", "Failed to autoFocus. :" + e.getMessage());
                }
            }
            this.focusIndicator.showStart();
        }

        /**
         * While recording a tap takes a snapshot when allowed, or shows a toast for a refused
         * capture size. When idle a tap focuses only if the focus mode is "auto"; the indicator is
         * resized to the video size first. Taps during a running focus are ignored.
         */
        public void onTouchFocus(MotionEvent motionEvent) {
            if (!this.focusing) {
                if (recording) {
                    if (canTakeSnapshot()) {
                        if (isCaptureSizeValid()) {
                            takeVideoSnapshot();
                            return;
                        } else {
                            ToastHelper.showToast(getAppContext(), R.string.msg_invalid_capture_size, 0).show();
                            return;
                        }
                    }
                    return;
                }
                if ("auto".equals(cameraParameters.getFocusMode())) {
                    ViewGroup.LayoutParams layoutParams = this.focusIndicator.getLayoutParams();
                    layoutParams.width = this.focusIndicatorSize;
                    layoutParams.height = this.focusIndicatorSize;
                    this.focusIndicator.setLayoutParams(layoutParams);
                    this.focusIndicator.requestLayout();
                    focusAt(Math.round(motionEvent.getX()), Math.round(motionEvent.getY()));
                    startFocus();
                }
            }
        }

        /**
         * Stores the inverse of the matrix built by prepareMatrix for the preview view's size,
         * mirror flag and display orientation; computeFocusArea uses it for tap positions.
         */
        public void mapFocusMatrix(boolean mirror, int displayOrientation) {
            int width = this.previewView.getWidth();
            int height = this.previewView.getHeight();
            Matrix matrix = new Matrix();
            TimeFormatter.prepareMatrix(matrix, mirror, displayOrientation, width, height);
            matrix.invert(this.focusMatrix);
        }

        /** Sets the focus and metering areas around the tap and moves the indicator there. */
        private void focusAt(int x, int y) {
            // The metering area uses a 1.5 scale around the same tap where the focus area uses 1;
            // each list is set only when the camera supports at least one such area.
            int width = this.previewView.getWidth();
            int height = this.previewView.getHeight();
            FocusManager.computeFocusArea(focusIndicatorSize, focusIndicatorSize, 1f, x, y, width, height,
                    this.focusAreas.get(0).rect, this.focusMatrix);
            FocusManager.computeFocusArea(focusIndicatorSize, focusIndicatorSize, 1.5f, x, y, width, height,
                    this.meteringAreas.get(0).rect, this.focusMatrix);
            if (cameraParameters.getMaxNumFocusAreas() > 0) {
                cameraParameters.setFocusAreas(this.focusAreas);
            }
            if (cameraParameters.getMaxNumMeteringAreas() > 0) {
                cameraParameters.setMeteringAreas(this.meteringAreas);
            }
            applyCameraParameters();
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.rotateLayout.getLayoutParams();
            // The indicator is centred on the tap and clamped inside the view, e.g. size 120 at
            // x=30 gives 30-60 = -30, clamped to 0.
            params.setMargins(TimeFormatter.clamp(x - focusIndicatorSize / 2, 0, width - focusIndicatorSize),
                    TimeFormatter.clamp(y - focusIndicatorSize / 2, 0, height - focusIndicatorSize), 0, 0);
            // Clearing CENTER_IN_PARENT lets the margins place the indicator instead of the
            // centring rule.
            params.getRules()[RelativeLayout.CENTER_IN_PARENT] = 0;
            this.rotateLayout.requestLayout();
        }

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            AppLog.info("VideoCameraActivity", "onAutoFocus success:" + success);
            // The flag drops on the callback's thread; the UI changes are posted and skipped while
            // paused.
            this.focusing = false;
            if (!VideoCamera.this.isPaused) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            TouchFocusManager.this.focusIndicator.showSuccess();
                        } else {
                            TouchFocusManager.this.focusIndicator.showFail();
                        }
                    }
                });
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The indicator is cleared 1000 ms later unless another focus has started
                        // by then, which leaves the new one's indicator in place.
                        if (!TouchFocusManager.this.focusing) {
                            TouchFocusManager.this.focusIndicator.clear();
                        }
                    }
                }, 1000);
            }
        }
    }
}
