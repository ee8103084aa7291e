/*
 * The capture flow runs in this order. onCreate2 builds the FocusManager and ImageSaver, onResume2
 * connects the camera, and onCameraOpened applies the stored picture size and settings, builds the
 * controls once and starts the preview. A shutter press is handed to FocusManager, which calls
 * back through onFocusStart and onAutoFocus. capture() first prepares the parameters, then enters
 * recordingState 3 and passes a ShotBase to takePicture. The picture callback either delivers to
 * the caller or passes the JPEG to ImageSaver, whose onImageSaved posts the thumbnail update to
 * the main thread. previewStarted, recordingState and isTakingPicture are shared across these
 * steps, and onPauseCleanup resets them.
 */
package com.dalsatro.remotecamera.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.dalsatro.remotecamera.R;
import com.dalsatro.remotecamera.b.AppLog;
import com.dalsatro.remotecamera.camera.setting.CameraSettings;
import com.dalsatro.remotecamera.camera.setting.IconListPreference;
import com.dalsatro.remotecamera.camera.setting.ImageSizePreference;
import com.dalsatro.remotecamera.camera.setting.RecordLocationPreference;
import com.dalsatro.remotecamera.camera.ui.ExposureSettingButton;
import com.dalsatro.remotecamera.camera.ui.FaceView;
import com.dalsatro.remotecamera.camera.ui.IndicatorButton;
import com.dalsatro.remotecamera.camera.ui.IndicatorTextButton;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The still camera (mode "0" and the image-capture intent): focus, take a picture, save it and
 * show it on the thumbnail button; a capture for another app is handed back instead of saved.
 */
public class CameraModeBase extends CameraControlBase implements FocusManager.FocusListener,
        Camera.AutoFocusCallback, Camera.FaceDetectionListener,
        ExposureSettingButton.ExposureChangeListener {
    /**
     * hasEnoughStorage compares with a strict greater-than, so a storageStatus exactly equal to
     * this value counts as too little.
     */
    private static final long LOW_STORAGE_THRESHOLD = 50000000;
    /** Remote triggers closer together than this are ignored. */
    private static final long REMOTE_DEBOUNCE_MS = 4000;
    /** The width of the picture handed back when the caller gave no output Uri. */
    private static final int RESULT_BITMAP_WIDTH = 320;

    /**
     * When true, pictures go back to the caller and are not saved, the thumbnail and mode
     * indicator are hidden, and back cancels with RESULT_CANCELED.
     */
    private final boolean imageCapture;
    /**
     * Where a capture for another app is written; when null, a downsampled Bitmap goes back in the
     * result intent instead.
     */
    private final Uri saveUri;
    /**
     * Bound to the main looper, so the work posted by onImageSaved runs on the UI thread whichever
     * thread calls it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    protected ImageSaver imageSaver;
    protected volatile long lastCallbackTime;
    /** 0 idle, 3 while a capture or a sequence runs. */
    protected int recordingState;
    protected long recordStartTime;
    protected boolean mSwitchingCamera;
    /** The scene-mode indicator. */
    protected View labelView;
    /** The exposure compensation control. */
    protected ExposureSettingButton settingButton;
    protected FocusManager focusManager;
    private FaceView faceView;
    private IndicatorButton focusModeIndicator;
    /**
     * Whether camera.startPreview has run since the last stop; startPreview stops a running
     * preview first, and stopPreview skips the camera call when none runs.
     */
    private boolean previewStarted;
    /**
     * Starts at 0, so the first remote trigger always passes the debounce.
     */
    private long lastRemoteTrigger;

    public CameraModeBase(Activity activity, boolean imageCapture, Uri saveUri) {
        super(activity);
        this.imageCapture = imageCapture;
        this.saveUri = saveUri;
    }

    /** The JPEG callback of one picture. */
    protected class ShotBase implements Camera.PictureCallback {
        protected Location location;

        protected ShotBase(Location location) {
            this.location = location;
        }

        protected void onShotStarted() {
            lastCallbackTime = System.currentTimeMillis();
        }

        @Override
        public void onPictureTaken(byte[] jpeg, Camera camera) {
            // Cleared before anything else, so the shutter accepts a new press even when
            // delivering or saving returns early.
            isTakingPicture = false;
            onShotStarted();
            if (imageCapture) {
                deliverCaptureResult(jpeg);
                return;
            }
            // The JPEG callback carries only bytes, so the dimensions come from the picture size
            // set on the parameters before the capture.
            Camera.Size size = cameraParameters.getPictureSize();
            // With false, setPreviewEnabled restarts the preview, sets recordingState back to 0
            // and re-enables the controls and remote, ending the state that capture() entered.
            // This happens before the JPEG goes to the saver.
            setPreviewEnabled(false);
            imageSaver.saveImage(jpeg, location, size.width, size.height);
        }
    }

    /** Writes the picture where the caller asked, or returns a small copy, and finishes. */
    private void deliverCaptureResult(byte[] jpeg) {
        if (saveUri != null) {
            // Any IOException or RuntimeException from opening or writing the stream cancels the
            // result.
            try (OutputStream out = getActivity2().getContentResolver().openOutputStream(saveUri)) {
                out.write(jpeg);
            } catch (IOException | RuntimeException e) {
                AppLog.error("CameraModeBase", "Failed to write the picture to " + saveUri, e);
                // The failure path returns after finish2, so RESULT_OK is never set for it.
                finishWithResult(Activity.RESULT_CANCELED);
                finish2();
                return;
            }
            finishWithResult(Activity.RESULT_OK);
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The sample size is the largest power of two not above width / 320, with a minimum of
            // 1. A 4000-wide picture gives 12, then 8, so it decodes about 500 wide. Any width
            // below 640 gives 1.
            options.inSampleSize = Math.max(1,
                    Integer.highestOneBit(cameraParameters.getPictureSize().width / RESULT_BITMAP_WIDTH));
            Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
            setResult(Activity.RESULT_OK, new Intent("inline-data").putExtra("data", bitmap));
        }
        finish2();
    }

    @Override
    protected void initCameraView() {
        setContentView2(R.layout.camera_still);
    }

    @Override
    public void onCreate2() {
        super.onCreate2();
        faceView = (FaceView) findViewById2(R.id.face_view);
        focusManager = new FocusManager();
        focusManager.setFaceView(faceView);
        // onPauseCleanup and onDestroy2 use imageSaver without a null check, so it must exist from
        // here on.
        imageSaver = new ImageSaver(this);
        onResumeSetup();
    }

    /** The mode's look: its shutter, remote backgrounds and frame. */
    public void onResumeSetup() {
        shutterButton.setImageResource(R.drawable.btn_shutter);
        soundRemoteButton.setBackgroundDrawable(R.drawable.remote_controller_bk);
        headsetRemoteButton.setBackgroundDrawable(R.drawable.headset_button_bk);
        if (imageCapture) {
            thumbnailButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected boolean onResume2() {
        // A false from the base stops the resume; a camera that cannot be connected also finishes
        // the activity.
        if (!super.onResume2()) {
            return false;
        }
        if (!connectCamera()) {
            finish2();
            return false;
        }
        return true;
    }

    @Override
    protected void onPause2() {
        onPauseCleanup();
        super.onPause2();
    }

    /** Stops focusing and saving and releases the camera. */
    public void onPauseCleanup() {
        if (focusManager != null) {
            focusManager.stopFocus();
        }
        // Pending saves finish before the preview stops and the camera is released.
        imageSaver.awaitSave();
        stopPreview(true);
        // Resets the capture flags so that after a resume the shutter is not blocked by a capture
        // that never ended.
        recordingState = 0;
        isTakingPicture = false;
        releaseCamera();
    }

    @Override
    protected void onDestroy2() {
        super.onDestroy2();
        // Removes the touch listener that initializeControls set before the saver is finished.
        findViewById2(R.id.camera_preview).setOnTouchListener(null);
        imageSaver.finish();
    }

    @Override
    protected void onCameraStarted() {
        loadCameraParameters();
    }

    /** Builds the preference tree for the still settings that this camera supports. */
    protected void loadCameraParameters() {
        Camera.Parameters parameters = CameraManager.getInstance().getParameters();
        // When CameraManager returns null, the previous parameters are kept; the preference tree
        // is rebuilt from whichever parameters are current.
        if (parameters != null) {
            cameraParameters = parameters;
        }
        preferenceGroup = new CameraSettings(getAppContext(), cameraParameters,
                CameraManager.getInstance().getCameraInfos()).load(R.xml.camera_preferences);
    }

    @Override
    protected boolean onCameraOpened(int result, Camera camera) {
        if (!super.onCameraOpened(result, camera)) {
            return false;
        }
        // The stored picture size is set before startPreview(true), because the preview is sized
        // from the picture size.
        int[] size = ImageSizePreference.getSize(preferenceStore);
        cameraParameters.setPictureSize(size[0], size[1]);
        applySettings();
        initializeControls();
        startPreview(true);
        return true;
    }

    private void initializeControls() {
        // isStarted guards one-time setup: listeners, indicators and rotatable views are built on
        // the first opening only, not on later ones.
        if (!isStarted) {
            findViewById2(R.id.camera_preview).setOnTouchListener(this);
            initIndicators();
            createRotatableViews();
            setOrientationForViews(orientationDegrees);
            isStarted = true;
        }
    }

    /** Applies the stored flash, white balance and scene to the parameters. */
    private void applySettings() {
        // Each setting is applied only when a value is stored and the camera reports a supported
        // list for it.
        String flash = preferenceStore.getString("pref_camera_flashmode_key", null);
        if (flash != null && cameraParameters.getSupportedFlashModes() != null) {
            cameraParameters.setFlashMode(flash);
        }
        String whiteBalance = preferenceStore.getString("pref_camera_whitebalance_key", null);
        if (whiteBalance != null && cameraParameters.getSupportedWhiteBalance() != null) {
            cameraParameters.setWhiteBalance(whiteBalance);
        }
        String scene = preferenceStore.getString("pref_camera_scenemode_key", null);
        if (scene != null && cameraParameters.getSupportedSceneModes() != null) {
            cameraParameters.setSceneMode(scene);
        }
    }

    @Override
    protected void initIndicators() {
        super.initIndicators();
        flashIndicator.setPreferece((IconListPreference) preferenceGroup.findPreference("pref_camera_flashmode_key"));
        List<CameraSizePair> sizes = new ArrayList<>();
        for (Camera.Size size : cameraParameters.getSupportedPictureSizes()) {
            sizes.add(new CameraSizePair(size.width, size.height));
        }
        imageSizeButton.initialize(preferenceGroup, sizes, this, false);
        labelView = findViewById2(R.id.scenemode_indicator);
        IndicatorTextButton sceneIndicator = (IndicatorTextButton) labelView;
        sceneIndicator.setPreferece((IconListPreference) preferenceGroup.findPreference("pref_camera_scenemode_key"));
        sceneIndicator.setOnSettingChangedListener(this);
        focusModeIndicator = (IndicatorButton) findViewById2(R.id.focusmode_indicator);
        focusModeIndicator.setPreferece((IconListPreference) preferenceGroup.findPreference(getFocusModeKey()));
        focusModeIndicator.setOnSettingChangedListener(this);
        settingButton = (ExposureSettingButton) findViewById2(R.id.exposure_button);
        // The button works in exposure values: the index bounds and the current index are
        // multiplied by the step. A step of 0.5 with indices -4..4 gives a range of -2.0 to 2.0.
        float step = cameraParameters.getExposureCompensationStep();
        settingButton.setExposureStep(step);
        settingButton.setExposureRange(cameraParameters.getMinExposureCompensation() * step,
                cameraParameters.getMaxExposureCompensation() * step);
        settingButton.setExposure(cameraParameters.getExposureCompensation() * step);
        settingButton.setOnExposureSettingChangeListener(this);
        // With no sequence support, as in this class, the interval button is hidden.
        if (!supportsSequence()) {
            findViewById2(R.id.interval_setting_button).setVisibility(View.GONE);
        }
        // In image-capture mode, the mode indicator is hidden and removed from controlButtons;
        // setCameraMode also refuses a switch there.
        if (imageCapture) {
            cameraModeIndicator.setVisibility(View.GONE);
            controlButtons.remove(cameraModeIndicator);
        }
        controlButtons.add((IndicatorTextButton) labelView);
        controlButtons.add(focusModeIndicator);
    }

    @Override
    protected void createRotatableViews() {
        super.createRotatableViews();
        rotatableViews.add((IndicatorTextButton) labelView);
        rotatableViews.add(focusModeIndicator);
        rotatableViews.add(settingButton);
    }

    @Override
    public void onIndicatorButtonChanged(IndicatorButton button) {
        super.onIndicatorButtonChanged(button);
        // A flash, white-balance or scene change re-applies all three stored settings and pushes
        // the parameters. A focus-mode change goes through applyFocusMode, which also handles face
        // detection.
        if (button == flashIndicator || button == whiteBalanceIndicator || button == labelView) {
            applySettings();
            applyCameraParameters();
        } else if (button == focusModeIndicator) {
            applyFocusMode();
        }
    }

    private void applyFocusMode() {
        // Detection of an earlier face mode ends first, or starting it again would throw.
        stopFaceDetection();
        focusManager.setFocusMode(preferenceStore.getString(getFocusModeKey(), getDefaultFocusMode()));
        // The camera receives the mode as FocusManager reports it, not the stored string directly.
        cameraParameters.setFocusMode(focusManager.getFocusMode());
        applyCameraParameters();
        // Detection starts only in face mode and when the camera can detect at least one face.
        if (focusManager.isFaceMode() && cameraParameters.getMaxNumDetectedFaces() > 0) {
            camera.setFaceDetectionListener(this);
            camera.startFaceDetection();
        }
    }

    @Override
    public void onExposureChanged(float exposure) {
        float step = cameraParameters.getExposureCompensationStep();
        // Maps the value back to an index: 1.2 at a step of 0.5 gives round(2.4) = 2. A step of 0
        // or less gives index 0.
        cameraParameters.setExposureCompensation(step > 0 ? Math.round(exposure / step) : 0);
        applyCameraParameters();
    }

    protected String getDefaultFocusMode() {
        return getString2(R.string.pref_camera_focusmode_default);
    }

    protected String getFocusModeKey() {
        return "pref_camera_focusmode_key";
    }

    @Override
    protected void startPreview(boolean updatePreviewSize) {
        // Does nothing unless a camera is held and CameraManager reports it open.
        if (camera == null || !CameraManager.getInstance().isOpen()) {
            return;
        }
        camera.setErrorCallback(errorCallback);
        // A running preview is stopped before the orientation and display are set again.
        if (previewStarted) {
            camera.stopPreview();
            previewStarted = false;
        }
        displayOrientation = TimeFormatter.getDisplayRotation(getActivity2());
        cameraRotation = TimeFormatter.getDisplayOrientation(displayOrientation, cameraId);
        camera.setDisplayOrientation(cameraRotation);
        if (updatePreviewSize) {
            Camera.Size picture = cameraParameters.getPictureSize();
            updatePreviewSize(picture.width, picture.height);
        }
        if (surfaceHolder != null) {
            setPreviewDisplay(surfaceHolder);
        }
        focusManager.setParameters(cameraParameters);
        focusManager.initialize(findViewById2(R.id.focus_indicator_rotate_layout), previewFrame, this);
        // The touch matrix is built from the facing, the display orientation and the preview
        // frame's current size.
        focusManager.setTouchMatrix(frontFacing, cameraRotation, previewFrame.getWidth(), previewFrame.getHeight());
        faceView.setDisplayOrientation(cameraRotation);
        faceView.setMirror(frontFacing);
        camera.startPreview();
        previewStarted = true;
        // Both states return to 0 here; a zoomState of 0 is one of the conditions isShutterEnabled
        // needs.
        recordingState = 0;
        zoomState = 0;
        // Focus mode is applied after startPreview, because face detection can only start while a
        // preview runs.
        applyFocusMode();
        setControlsEnabled(true);
    }

    @Override
    protected void stopPreview(boolean clearOverlay) {
        if (camera != null && previewStarted) {
            camera.stopPreview();
        }
        // Cleared even without a camera, so the next startPreview does not stop a preview that is
        // not running.
        previewStarted = false;
        if (focusManager != null) {
            focusManager.resetFocus();
        }
        if (clearOverlay && faceView != null) {
            faceView.setFaces(new Camera.Face[0]);
        }
    }

    @Override
    protected void onPreviewSizeChanged(SurfaceHolder holder, int format, int width, int height) {
        // The display is only reattached when the preview already runs, the rotation is unchanged
        // and the surface is still being created. Any other change restarts the preview without
        // resizing it.
        if (previewStarted && TimeFormatter.getDisplayRotation(getActivity2()) == displayOrientation
                && holder.isCreating()) {
            setPreviewDisplay(holder);
        } else {
            startPreview(false);
        }
    }

    @Override
    protected boolean setCameraMode(String mode) {
        // This class reports mode "0", and a subclass with sequence support reports "1". A switch
        // is refused for capture intents, for the mode already shown and while finishing;
        // otherwise the other mode is launched and true is returned.
        String own = supportsSequence() ? "1" : "0";
        if (imageCapture || own.equals(mode) || isFinishing2()) {
            return false;
        }
        CameraLauncher.launchCameraMode(mode, getActivity2());
        return true;
    }

    @Override
    protected boolean isRecording() {
        // recordingState is 3 only from setRecordingState(3) in capture until
        // setPreviewEnabled(false) or a pause.
        return recordingState == 3;
    }

    @Override
    protected void stopRecording() {
    }

    @Override
    protected boolean isRecordingTime() {
        return supportsSequence() || isRecording();
    }

    @Override
    protected void applyZoom() {
        if (camera != null && cameraParameters.isZoomSupported()) {
            cameraParameters.setZoom(zoomIndex);
            applyCameraParameters();
        }
    }

    @Override
    protected void onZoomStep(int step) {
        if (camera == null || !cameraParameters.isZoomSupported()) {
            return;
        }
        // Clamped to 0..max zoom: at index 5 with a max of 10, a step of +7 gives 10 and a step of
        // -9 gives 0.
        zoomIndex = Math.max(0, Math.min(cameraParameters.getMaxZoom(), zoomIndex + step));
        applyZoom();
        if (zoomControl != null) {
            zoomControl.setZoomIndex(zoomIndex);
        }
    }

    @Override
    protected boolean isShutterEnabled() {
        // Shutter presses are refused while paused, while cameras are being switched, or while
        // zoomState is non-zero.
        return !isPaused && !mSwitchingCamera && zoomState == 0;
    }

    @Override
    protected boolean hasEnoughStorage() {
        return storageStatus > LOW_STORAGE_THRESHOLD;
    }

    @Override
    protected boolean isPreviewStarted() {
        return previewStarted;
    }

    @Override
    protected boolean canOpenThumbnail() {
        return !isRecording() && !imageCapture;
    }

    @Override
    public boolean onKeyDown2(int keyCode, KeyEvent event) {
        // Key repeats, and every key while paused, are consumed with no action, so a held key acts
        // only once.
        if (isPaused || event.getRepeatCount() > 0) {
            return true;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                shutterButton.performClick();
                break;
            case KeyEvent.KEYCODE_FOCUS:
                onShutterButtonFocus(true);
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                onVolumeKeyAction(1);
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                onVolumeKeyAction(-1);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onKeyUp2(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                onVolumeKeyUp(1);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                onVolumeKeyUp(-1);
                return true;
            case KeyEvent.KEYCODE_CAMERA:
                shutterButton.setPressed(false);
                return true;
            default:
                return super.onKeyUp2(keyCode, event);
        }
    }

    @Override
    public boolean onBackPressed2() {
        // For a capture intent, back cancels the result. During a capture, back calls
        // stopRecording, which does nothing here, and returns false. Otherwise an open popup is
        // dismissed first, and the base handles back only when there was none.
        if (imageCapture) {
            finishWithResult(Activity.RESULT_CANCELED);
            return true;
        }
        if (isRecording()) {
            stopRecording();
            return false;
        }
        return !dismissPopups() && super.onBackPressed2();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean handled = super.onTouch(view, event);
        // Touch focus runs only when the base handled the touch and no capture is running.
        if (handled && !isRecording()) {
            focusManager.onTouchFocus(event);
        }
        return handled;
    }

    @Override
    public void onShutterButtonFocus(boolean pressed) {
        if (pressed) {
            onShutterPressed();
        } else if (!isRecording()) {
            focusManager.onShutterUp();
        }
    }

    /** The half-press: focuses; true when focusing started. */
    public boolean onShutterPressed() {
        if (!isShutterEnabled() || isTakingPicture || camera == null) {
            return false;
        }
        focusManager.onShutterDown();
        return true;
    }

    @Override
    public void onShutterClicked() {
        if (!isShutterEnabled() || isTakingPicture || isRecording() || camera == null) {
            return;
        }
        // The snap goes through FocusManager, so focusing can finish before the picture is taken.
        focusManager.doSnap();
    }

    @Override
    public void onTriggered() {
        long now = System.currentTimeMillis();
        // A trigger 3 s after the last accepted one is dropped, one after 5 s is taken; a dropped
        // trigger does not move the window.
        if (now - lastRemoteTrigger > REMOTE_DEBOUNCE_MS) {
            lastRemoteTrigger = now;
            onShutterClicked();
        }
    }

    @Override
    public void onValueChanged() {
        int preferred = CameraSettings.readPreferredCameraId(preferenceStore);
        // A new preferred camera is switched to only while not paused. mSwitchingCamera keeps the
        // shutter off from the release to the reconnect. When paused with a different id, the else
        // branch runs instead if a camera is still held.
        if (preferred != cameraId && !isPaused) {
            mSwitchingCamera = true;
            stopPreview(true);
            releaseCamera();
            cameraId = preferred;
            connectCamera();
            mSwitchingCamera = false;
        } else if (camera != null) {
            locationManager.recordLocation(RecordLocationPreference.get(preferenceStore));
            applySettings();
            applyCameraParameters();
        }
    }

    @Override
    public void onVideoQualityChanged(int width, int height) {
        ImageSizePreference.putSize(preferenceStore, width, height);
        cameraParameters.setPictureSize(width, height);
        // The preview aspect follows the picture size, for example 4000 by 3000 gives 1.333, and
        // the restart resizes the preview from it.
        previewFrame.setAspectRatio(width / (double) height);
        startPreview(true);
    }

    /** Takes the picture now: false when it could not start. */
    @Override
    public boolean capture() {
        // Sequence modes go to startSequence, which returns false in this class.
        if (supportsSequence()) {
            return startSequence();
        }
        if (!prepareCapture()) {
            return false;
        }
        Location location = locationManager.getCurrentLocation();
        Camera.ShutterCallback shutter = null;
        // "default" lets the camera's shutter callback play the sound, "electronic" plays it
        // through soundPlayer before the capture, and any other value is silent.
        if ("default".equals(cameraSettings.getShutterSound())) {
            shutter = new ShutterSound();
        } else if ("electronic".equals(cameraSettings.getShutterSound()) && soundPlayer != null) {
            soundPlayer.playShutter();
        }
        // The capture state is entered before takePicture. The saving path leaves it through
        // setPreviewEnabled(false) in ShotBase, and a failed takePicture leaves it the same way at
        // once.
        setRecordingState(3);
        updateCapturingState(true);
        isTakingPicture = true;
        try {
            camera.takePicture(shutter, null, null, new ShotBase(location));
        } catch (RuntimeException e) {
            AppLog.error("CameraModeBase", "takePicture failed", e);
            isTakingPicture = false;
            setPreviewEnabled(false);
            return false;
        }
        return true;
    }

    /**
     * Prepares a capture: false while it cannot be taken (no camera, paused, no storage);
     * otherwise the rotation, location and quality are set and the start time is taken.
     */
    protected boolean prepareCapture() {
        if (camera == null || isPaused) {
            return false;
        }
        refreshStorageStatus();
        // A storage notice blocks the capture even when the status is above the threshold.
        if (storageNotice != null || !hasEnoughStorage()) {
            return false;
        }
        TimeFormatter.setRotationParameter(cameraParameters, cameraId, orientationDegrees);
        // GPS data is set only when location recording is on; otherwise null goes in.
        TimeFormatter.setGpsParameters(cameraParameters, RecordLocationPreference.get(preferenceStore)
                ? locationManager.getCurrentLocation() : null);
        cameraParameters.setJpegQuality(cameraSettings.getImageQuality());
        applyCameraParameters();
        recordStartTime = System.currentTimeMillis();
        return true;
    }

    /** Enters the capture state: 3 takes pictures, with the setting controls off. */
    protected void setRecordingState(int state) {
        recordingState = state;
        // Any state other than 3 enables the controls.
        setControlsEnabled(state != 3);
    }

    /** Ends a capture: the preview runs again and the controls and remote come back. */
    protected void setPreviewEnabled(boolean capturing) {
        // True does nothing; only false ends a capture. The preview restarts only when a camera is
        // held and the screen is not paused.
        if (capturing) {
            return;
        }
        recordingState = 0;
        if (camera != null && !isPaused) {
            camera.startPreview();
            previewStarted = true;
        }
        setControlsEnabled(true);
        updateCapturingState(false);
        if (remoteController != null) {
            remoteController.setRunning(true);
        }
    }

    /** Called on the UI thread for each saved picture. */
    protected void onShotTaken() {
    }

    /** Called once a capture has been saved. */
    protected void onShotFinished() {
    }

    /** Shows a saved picture on the thumbnail button and announces it. */
    void onImageSaved(final Thumbnail thumbnail, final Uri uri) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A null thumbnail leaves the button unchanged, but the broadcast and the hooks
                // still run.
                if (thumbnail != null) {
                    lastThumbnail = thumbnail;
                    thumbnailButton.setBitmap(thumbnail.getBitmap());
                }
                TimeFormatter.broadcastNewPicture(getAppContext(), uri);
                onShotTaken();
                refreshStorageStatus();
                // onShotFinished runs only when recordingState is not 3 at the moment the posted
                // task runs.
                if (!isRecording()) {
                    onShotFinished();
                }
            }
        });
    }

    public boolean startSequence() {
        return false;
    }

    /**
     * False here, so the still mode hides the interval button, reports mode "0" and takes single
     * pictures in capture().
     */
    protected boolean supportsSequence() {
        return false;
    }

    @Override
    public void onFocusStart() {
        // Requires an open camera; the result comes back through onAutoFocus to FocusManager.
        camera.autoFocus(this);
    }

    @Override
    public void onFocusCancel() {
        if (camera != null) {
            camera.cancelAutoFocus();
        }
    }

    @Override
    public void onFocusReset() {
        stopFaceDetection();
    }

    @Override
    public void onTouchFocusStarted() {
        stopFaceDetection();
    }

    private void stopFaceDetection() {
        // Stops detection only in face mode, because applyFocusMode starts it only in that mode.
        if (camera != null && focusManager.isFaceMode()) {
            camera.stopFaceDetection();
        }
    }

    @Override
    public void onFocusAreaUpdated() {
        // Areas are set only when the camera accepts at least one; the parameters are pushed
        // either way.
        if (cameraParameters.getMaxNumFocusAreas() > 0) {
            cameraParameters.setFocusAreas(focusManager.getFocusAreas());
        }
        if (cameraParameters.getMaxNumMeteringAreas() > 0) {
            cameraParameters.setMeteringAreas(focusManager.getMeteringAreas());
        }
        applyCameraParameters();
    }

    @Override
    public void onAeAwbLockChanged(boolean isLock) {
        // Each lock is set only if the camera supports it, and both follow the same flag.
        if (cameraParameters.isAutoExposureLockSupported()) {
            cameraParameters.setAutoExposureLock(isLock);
        }
        if (cameraParameters.isAutoWhiteBalanceLockSupported()) {
            cameraParameters.setAutoWhiteBalanceLock(isLock);
        }
        applyCameraParameters();
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        focusManager.onAutoFocusResult(success);
    }

    @Override
    public void onFaceDetection(Camera.Face[] faces, Camera camera) {
        // The faces drive both the overlay and the focus areas.
        faceView.setFaces(faces);
        focusManager.onFaceDetected(faces);
    }
}
