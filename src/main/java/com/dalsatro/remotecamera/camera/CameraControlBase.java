/*
 * Base controller for the camera screen. It wires the preview surface, the on-screen controls, the
 * remote shutters, the orientation sensors and the dialogs, and it leaves recording, preview, zoom
 * steps and camera modes to subclasses through abstract methods. onCreate2 finds the views and
 * builds the helpers. onResume2 reloads the settings and shows an opening progress dialog. The
 * camera result then arrives as message 1 on CameraMessageHandler, which calls onCameraOpened and,
 * on success, onCameraReady to apply the display size and the remote mode. remoteMode picks
 * between the shutter button ("0"), the headset ("1") and the sound ("2") controls, and many
 * methods branch on it. OrientationSensorListener turns accelerometer and magnetic readings into
 * compassHeading and orientationDegrees, which rotate the views in rotatableViews. onPause2 and
 * onDestroy2 release what resume and create set up.
 */
package com.dalsatro.remotecamera.camera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaActionSound;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsatro.remotecamera.CameraApp;
import com.dalsatro.remotecamera.CameraPreferenceActivity;
import com.dalsatro.remotecamera.InformationActivity;
import com.dalsatro.remotecamera.R;
import com.dalsatro.remotecamera.WebviewActivity;
import com.dalsatro.remotecamera.camera.shutter.CameraController;
import com.dalsatro.remotecamera.camera.shutter.CameraProvider;
import com.dalsatro.remotecamera.camera.shutter.HeadsetShutter;
import com.dalsatro.remotecamera.camera.setting.CameraListPreference;
import com.dalsatro.remotecamera.camera.setting.CameraPreference;
import com.dalsatro.remotecamera.camera.setting.CameraPreferenceGroup;
import com.dalsatro.remotecamera.camera.setting.CameraSettings;
import com.dalsatro.remotecamera.camera.setting.IconListPreference;
import com.dalsatro.remotecamera.camera.setting.PreferenceStore;
import com.dalsatro.remotecamera.camera.setting.RecordLocationPreference;
import com.dalsatro.remotecamera.camera.ui.AbstractIndicatorButton;
import com.dalsatro.remotecamera.camera.ui.AndroidSettingListPopup;
import com.dalsatro.remotecamera.camera.ui.BatteryView;
import com.dalsatro.remotecamera.camera.ui.CameraPicker;
import com.dalsatro.remotecamera.camera.ui.ControlCallbacks;
import com.dalsatro.remotecamera.camera.ui.GridIndicatorView;
import com.dalsatro.remotecamera.camera.ui.HeadsetRemoteControlButton;
import com.dalsatro.remotecamera.camera.ui.ImageSaveSettingPopup;
import com.dalsatro.remotecamera.camera.ui.ImageSizeSettingButton;
import com.dalsatro.remotecamera.camera.ui.IndicatorButton;
import com.dalsatro.remotecamera.camera.ui.LocationEnablePopup;
import com.dalsatro.remotecamera.camera.ui.OptionListPopup;
import com.dalsatro.remotecamera.camera.ui.Orientable;
import com.dalsatro.remotecamera.camera.ui.PreviewFrameLayout;
import com.dalsatro.remotecamera.camera.ui.RmsView;
import com.dalsatro.remotecamera.camera.ui.RotateImageView;
import com.dalsatro.remotecamera.camera.ui.RotateLayout;
import com.dalsatro.remotecamera.camera.ui.RotateTextView;
import com.dalsatro.remotecamera.camera.ui.ShutterButton;
import com.dalsatro.remotecamera.camera.ui.SoundRemoteControlButton;
import com.dalsatro.remotecamera.camera.ui.SoundRemoteControllerPopup;
import com.dalsatro.remotecamera.camera.ui.SpiritLevelView;
import com.dalsatro.remotecamera.camera.ui.ZoomControl;
import com.dalsatro.remotecamera.b.AppLog;
import com.dalsatro.remotecamera.b.ToastHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public abstract class CameraControlBase extends CameraActivityHelper
        implements DialogInterface.OnKeyListener, ScaleGestureDetector.OnScaleGestureListener,
                   SurfaceHolder.Callback, View.OnClickListener, View.OnTouchListener,
                   CameraProvider.ShutterListener,
                   LocationTracker.StateListener, CameraPreference.ValueChangeListener,
                   HeadsetRemoteControlButton.RemoteControlListener,
                   ImageSaveSettingPopup.SaveSettingListener, IndicatorButton.OnSettingChangedListener,
                   OptionListPopup.OnOptionListItemClickListener, ShutterButton.OnShutterButtonListener,
                   SoundRemoteControlButton.ButtonListener, ControlCallbacks.ChangeListener {

    /**
     * Sixteen compass-point labels, one for each 22.5-degree sector clockwise from north, in the
     * order compassDirection indexes them.
     */
    private static final String[] COMPASS_DIRECTIONS = {
            "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
            "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"
    };

    /**
     * Order in which cycleDisplaySize steps through the display modes. applyDisplaySize treats 0
     * as hiding nearly every overlay, 1 as hiding only the controls, and 2 as showing everything.
     */
    private static final int[] DISPLAY_SIZE_MODES = { 0, 1, 2 };

    protected static final String ARG_APP_PACKAGE = "ARG_APP_PACKAGE";
    /**
     * Time window in milliseconds, counted from startUptime, during which CameraStateHandler keeps
     * re-posting MSG_CHECK_ORIENTATION every ORIENTATION_CHECK_DELAY milliseconds. With 5000 and
     * 100 that is at most about 50 checks after a resume.
     */
    private static final int UPDATE_ORIENTATION_RETRY_DURATION = 5000;
    private static final int ORIENTATION_CHECK_DELAY = 100;
    /**
     * Message codes handled by CameraStateHandler. Both are removed from the queue on pause or
     * before they are re-posted, so no stale one fires late.
     */
    private static final int MSG_CLEAR_SCREEN_ON = 1;
    private static final int MSG_CHECK_ORIENTATION = 2;
    protected CameraErrorCallback errorCallback;
    /**
     * Three window brightness levels cycled by the brightness button: full, half, and the window's
     * own value captured in saveScreenBrightness. The array is static, so every instance shares
     * it.
     */
    protected static float[] savedWindowValues = new float[3];
    private final CameraStateHandler cameraHandler = new CameraStateHandler();
    protected int cameraId;
    protected int displayOrientation;
    protected int cameraRotation;
    protected boolean frontFacing;
    /**
     * 0 means no smooth zoom is running. ZoomChangeHandler sets it to 1 when it starts a follow-up
     * smooth zoom and back to 0 when a zoom stops with nothing pending. onTouch only closes popups
     * while it is 0.
     */
    protected int zoomState = 0;
    protected CameraProvider remoteController;
    /**
     * One of "0", "1" or "2". It decides which shutter control is visible, how key events are
     * routed and what kind of remote controller exists.
     */
    protected String remoteMode;
    protected boolean isTakingPicture;
    protected RotateImageView preferenceButton;
    protected CameraPicker cameraPicker;
    protected ArrayList<AbstractIndicatorButton> controlButtons;
    protected ArrayList<Orientable> rotatableViews;
    protected ZoomControl zoomControl;
    protected PreviewFrameLayout previewFrame;
    protected SurfaceHolder surfaceHolder = null;
    /**
     * Heading from the orientation listener, -1 until the first reading. The popups receive it
     * through show() so they open in the current orientation.
     */
    protected int compassHeading = -1;
    protected int orientationDegrees = 0;
    /**
     * Free-space result from MediaSaver. updateStorageNotice maps the negative values -1, -2 and
     * -3 to error messages; any other value is passed to hasEnoughStorage.
     */
    protected long storageStatus;
    protected Thumbnail lastThumbnail;
    protected IndicatorButton flashIndicator;
    protected int zoomIndex;
    protected ShutterButton shutterButton;
    protected SoundRemoteControlButton soundRemoteButton;
    protected HeadsetRemoteControlButton headsetRemoteButton;
    protected RotateImageView thumbnailButton;
    protected Camera camera;
    protected Camera.Parameters cameraParameters;
    protected ProgressDialog progressDialog;
    protected OnScreenNotice storageNotice;
    /**
     * Current display mode, one of the DISPLAY_SIZE_MODES values. It controls overlay visibility,
     * the thumbnail and the bottom margin of the recording-time box.
     */
    protected int displaySizeMode;
    protected ShutterSoundPlayer soundPlayer;
    protected LocationTracker locationManager;
    protected boolean isInitialized;
    protected IndicatorButton whiteBalanceIndicator;
    protected IndicatorButton remoteModeIndicator;
    protected IndicatorButton gridIndicator;
    protected boolean isStarted;
    protected RotateDialog progressPopup;
    protected boolean isPaused;
    protected CameraPreferenceGroup preferenceGroup;
    protected ImageSizeSettingButton imageSizeButton;
    protected PreferenceStore preferenceStore;
    protected CameraPreferenceActivity.CameraSettings cameraSettings;
    protected MediaClient mediaStore;
    protected IndicatorButton cameraModeIndicator;
    private RotateImageView brightnessIndicator;
    private GridIndicatorView gridView;
    private SpiritLevelView spiritLevelView;
    private TextView directionView;
    protected View displayButton;
    private BatteryView batteryView;
    private LinearLayout labelsLayout;
    protected RelativeLayout controlPanel;
    protected TextView recordingTimeText;
    private RotateLayout recordingTimeRect;
    protected Drawable recordingIcon;
    protected Drawable readyIcon;
    private RotateTextView zoomValueText;
    private ZoomScaleState zoomScaleState;
    private OrientationSensorListener orientationListener;
    private SoundRemoteControllerPopup soundRemotePopup;
    private LocationEnablePopup locationPopup;
    private ZoomChangeHandler zoomChangeHandler = new ZoomChangeHandler();
    private ScaleGestureDetector scaleDetector;
    private long startUptime;
    /**
     * Caches one fragment per dialog id, so repeated showDialog calls reuse the same instance.
     * dismissDialogs empties it in onStop2.
     */
    private HashMap<String, DialogFragment> dialogFragments;
    private AndroidSettingListPopup androidSettingPopup;
    private OptionListPopup optionListPopup;
    private int maxZoom;
    /**
     * Zoom target that ZoomChangeHandler moves on to when a smooth zoom stops at a different
     * value. -1 means there is no target.
     */
    private int pendingZoom;
    /**
     * Time of the previous back press, compared by onBackPressed2 against a 2000 ms window.
     */
    private long lastBackPressTime;
    private int cameraCount;
    /**
     * Index into savedWindowValues of the brightness in use. saveScreenBrightness sets it to 2, so
     * the next cycle wraps to index 0 (full brightness).
     */
    private int brightnessIndex;
    /**
     * First two entries of savedWindowValues: full and half window brightness, in the 0 to 1 range
     * that WindowManager uses.
     */
    private static float DEFAULT_BRIGHTNESS = 1f;
    private static float MIN_BRIGHTNESS = 0.5f;

    /**
     * The error callback is built here, once per controller, and kept for the whole life of the
     * activity.
     */
    public CameraControlBase(Activity activity) {
        super(activity);
        errorCallback = new CameraErrorCallback(activity);
    }

    /**
     * Launches the main activity of a fixed external package in a new task. If no such activity is
     * installed, the download dialog is shown instead.
     */
    private void openTimelapseApp() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setPackage("com.dalsatro.timelapsemaker2");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity2(intent);
        } catch (ActivityNotFoundException e) {
            showDialog("DownloadAppDialog", null);
        }
    }

    // 音声リモートコントロールの場合の処理
    private boolean handleVoiceCommand() {
        // Returns true only after calling finish2: either no voice-command target app is
        // configured, or the target is another package and the voice command is forwarded to it
        // (an absent target is ignored). Returns false when the intent is not a voice command or
        // the target is this app, and onCreate2 then carries on with its setup.
        Intent intent = getIntent2();
        String action = intent.getAction();
        if (Intent.ACTION_VOICE_COMMAND.equals(action)) {
            String launchApp = CameraPreferenceActivity.CameraSettings.getVoiceCommandApp(
                    getAppContext());
            if (launchApp == null || launchApp.isEmpty()) {
                finish2();
                return true;
            }
            if (!launchApp.equals(getActivity2().getPackageName())) {
                Intent appIntent = new Intent(Intent.ACTION_VOICE_COMMAND);
                appIntent.setPackage(launchApp);
                appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity2(appIntent);
                } catch (ActivityNotFoundException e) {
                    // ignored
                }
                finish2();
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the three brightness levels. The third is read from the window at resume time, so
     * cycling back to index 2 restores what the window had before this screen changed it.
     */
    private void saveScreenBrightness() {
        savedWindowValues[0] = DEFAULT_BRIGHTNESS;
        savedWindowValues[1] = MIN_BRIGHTNESS;
        WindowManager.LayoutParams params = this.getWindow()
                .getAttributes();
        savedWindowValues[2] = params.screenBrightness;
        brightnessIndex = 2;
    }

    /**
     * Dismisses each cached fragment and removes it in a single transaction, then clears the map,
     * so the next showDialog builds a fresh instance.
     */
    private void dismissDialogs() {
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        for (DialogFragment df : dialogFragments.values()) {
            if (df != null) {
                df.dismiss();
                ft.remove(df);
            }
        }
        ft.commit();
        dialogFragments.clear();
    }

    /**
     * Reads the preferred camera id from the store. A camera id returned by
     * TimeFormatter.getRequestedCameraId wins unless it is -1.
     */
    private void loadCameraPreferences() {
        // Load the camera preferences
        preferenceStore = PreferenceStore.getInstance(getActivity2());
        cameraId = CameraSettings.readPreferredCameraId(preferenceStore);

        int external = TimeFormatter.getRequestedCameraId(getActivity2());
        if (external != -1) {
            cameraId = external;
        }
    }

    /**
     * Opens the captured image in any viewer that handles ACTION_VIEW. When no viewer exists, the
     * failure is only logged.
     */
    private void showReviewImage(Uri uri) {
        try {
            startActivity2(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException ex) {
            AppLog.error(
                    "CameraControlActivity", "review image fail. uri=" + uri, ex);
        }
    }

    /**
     * Looks the dialog up in the cache and creates it only for the five known ids. An unknown id
     * returns without showing anything or caching. value is read only for
     * DefaultAppClearDialogFragment, where it must be the package name String.
     */
    private void showDialog(String dialogId, Object value) {
        DialogFragment dialog = dialogFragments.get(dialogId);
        if (dialog == null) {
            if (dialogId.equals("DefaultAppClearDialogFragment")) {
                String apkName = (String) value;
                dialog = DefaultAppClearDialogFragment.newInstance(apkName);
            } else if (dialogId.equals("VoiceCommandSettingDialogFragment")) {
                dialog = new VoiceCommandSettingDialogFragment();
            } else if (dialogId.equals("DefaultAppDialogFragment")) {
                dialog = new DefaultAppDialogFragment();
            } else if (dialogId.equals("NoticeMessageDialogFragment")) {
                dialog = new NoticeMessageDialogFragment();
                ((NoticeMessageDialogFragment) dialog).setOwner(this);
            } else if (dialogId.equals("DownloadAppDialog")) {
                dialog = new DownloadAppDialog.DownloadAppDialogFragment();
            } else {
                return;
            }
            dialogFragments.put(dialogId, dialog);
        }

        dialog.show(activity.getFragmentManager(), dialogId);
    }

    /**
     * False for a null list. Otherwise true when equals() finds a match anywhere in the list.
     */
    protected static boolean containsString(String value, List<String> list) {
        return (list != null && list.indexOf(value) >= 0);
    }

    /**
     * Visibility follows displaySizeMode at the time of the call. In onCreate2 this runs before
     * displaySizeMode is set to 2, so the button starts out GONE until applyDisplaySize sets it
     * again.
     */
    private void setupThumbnail() {
        thumbnailButton = (RotateImageView) findViewById2(R.id.thumbnail);
        thumbnailButton.setAnimationEnabled(false);
        thumbnailButton.setOnClickListener(this);
        if (displaySizeMode == 2) {
            thumbnailButton.setVisibility(View.VISIBLE);
        } else {
            thumbnailButton.setVisibility(View.GONE);
        }
    }

    /**
     * Created on each resume at full volume and released in onPause2, so sounds play only between
     * the two.
     */
    private void createSoundPlayer() {
        soundPlayer = new ShutterSoundPlayer(getAppContext(), 1.0f);
    }

    /**
     * Created lazily. onPause2 releases it and sets it to null, so each resume gets a new client.
     */
    private void ensureMediaStore() {
        if (mediaStore == null) {
            mediaStore = new MediaClient(getAppContext());
        }
    }

    /**
     * Acts only when at least two activities answer ACTION_VOICE_COMMAND. It scans the
     * preferred-activity filters, and the last filter matching that action decides the default
     * package. If the default is this app it returns false with no dialog; if it is another app
     * the clear dialog opens for that package; with no default the pick-a-default dialog opens.
     * Returns true whenever a dialog was shown.
     */
    private boolean checkDefaultVoiceApp() {
        boolean defaultCleared = false;
        Intent intent = new Intent(Intent.ACTION_VOICE_COMMAND);
        PackageManager pm = activity.getPackageManager();
        if (pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                .size() >= 2) {
            List<IntentFilter> filters = new ArrayList<>();
            List<ComponentName> activities = new ArrayList<>();
            pm.getPreferredActivities(filters, activities, null);
            String defaultPackage = null;
            for (int i = 0; i < filters.size(); i++) {
                IntentFilter filter = filters.get(i);
                if (filter.matchAction(Intent.ACTION_VOICE_COMMAND)) {
                    defaultPackage = activities.get(i).getPackageName();
                }
            }
            // 同じアプリの場合は、デフォルトクリアさせない。
            if (activity.getPackageName().equals(defaultPackage)) {
                return false;
            }
            if (defaultPackage != null) {
                showDialog("DefaultAppClearDialogFragment", defaultPackage);
            } else {
                showDialog("DefaultAppDialogFragment", null);
            }
            defaultCleared = true;
        }
        return defaultCleared;
    }

    /**
     * Shows exactly one of the three shutter controls for modes "0", "1" and "2", and leaves them
     * unchanged for any other mode. In sound mode the controller's level output is sent to the
     * button's RMS view. Skipped while paused, since the views may be torn down.
     */
    private void updateRemoteControls() {
        if (isPaused) {
            return;
        }
        if ("0".equals(remoteMode)) {
            shutterButton.setVisibility(View.VISIBLE);
            soundRemoteButton.setVisibility(View.INVISIBLE);
            headsetRemoteButton.setVisibility(View.INVISIBLE);
        } else if ("2".equals(remoteMode)) {
            shutterButton.setVisibility(View.INVISIBLE);
            soundRemoteButton.setVisibility(View.VISIBLE);
            headsetRemoteButton.setVisibility(View.INVISIBLE);
            if (remoteController != null) {
                ((CameraController) remoteController)
                        .setListener(soundRemoteButton.getRmsView());
            }
        } else if ("1".equals(remoteMode)) {
            shutterButton.setVisibility(View.INVISIBLE);
            soundRemoteButton.setVisibility(View.INVISIBLE);
            headsetRemoteButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cancels a pending automatic clear and drops the keep-screen-on flag at once, so the screen
     * can sleep while paused.
     */
    private void clearKeepScreenOn() {
        // 点けっぱなし状態の解除.
        cameraHandler.removeMessages(MSG_CLEAR_SCREEN_ON);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The popup is inflated once, centered in app_root and reused on later calls. Unlike the
     * settings popup, it is not added to rotatableViews.
     */
    private void showSoundRemotePopup() {
        if (isPaused) {
            return;
        }
        if (soundRemotePopup == null) {
            soundRemotePopup = (SoundRemoteControllerPopup) LayoutInflater.from(
                    getAppContext()).inflate(
                    R.layout.sound_remote_contoller_popup, null);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            ((ViewGroup) findViewById2(R.id.app_root)).addView(
                    soundRemotePopup, params);
        }
        soundRemotePopup.show(compassHeading);
    }

    /**
     * Inflated once and centered in app_root. It is added to rotatableViews so later orientation
     * changes rotate it with the other views.
     */
    private void showAndroidSettingPopup() {
        if (androidSettingPopup == null) {
            androidSettingPopup = (AndroidSettingListPopup) LayoutInflater
                    .from(getAppContext()).inflate(
                            R.layout.android_setting_list_popup, null);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            ((ViewGroup) findViewById2(R.id.app_root)).addView(
                    androidSettingPopup, params);
            rotatableViews.add(androidSettingPopup);
        }
        androidSettingPopup.show(compassHeading);
    }

    /**
     * Built once in onCreate2, so the popup exists before createRotatableViews adds it and before
     * preferenceButton clicks toggle it.
     */
    private void createOptionListPopup() {
        optionListPopup = (OptionListPopup) LayoutInflater.from(
                getAppContext()).inflate(R.layout.option_list_popup, null);
        optionListPopup.setOnOptionListItemClickListener(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        ((ViewGroup) findViewById2(R.id.app_root)).addView(optionListPopup,
                params);
    }

    // 機内モード確認画面の表示
    private void showAirplaneModeNotice() {
        // The message text depends on the platform level: below JELLY_BEAN_MR2 a separate string
        // is used. The dialog cannot be cancelled, so only the OK button closes it.
        final Context context = getAppContext();
        int res;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            res = R.string.airplane_mode_notice_message_before_jbmr1;
        } else {
            res = R.string.airplane_mode_notice_message;
        }
        progressPopup.setCancelable(false);
        progressPopup.showAlertDialog(
                getString2(R.string.airplane_mode_notice_dialog_title),
                getString2(res),
                getString2(R.string.dialog_ok),
                new Runnable() {
                    @Override
                    public void run() {
                        // 機内モード確認要否の設定を保存する
                        if (progressPopup.isChecked()) {
                            // Saves p8 as false only when the never-show checkbox was ticked.
                            // commit writes synchronously before the dialog closes.
                            context.getSharedPreferences("startup_pref", Context.MODE_PRIVATE)
                                    .edit()
                                    .putBoolean("p8", false)
                                    .commit();
                        }
                    }
                },
                null,
                null,
                null,
                null,
                getString2(R.string.message_never_show_hereafter)
        );
    }

    /**
     * Steps through savedWindowValues with wrap-around. Starting from index 2: 3 wraps to 0
     * (brightness 1.0), then 1 (0.5), then 2 (the saved window value).
     */
    private void cycleScreenBrightness() {
        brightnessIndex++;
        if (brightnessIndex >= savedWindowValues.length) {
            brightnessIndex = 0;
        }
        setWindowBrightness(savedWindowValues[brightnessIndex]);
        setBrightnessIcon(brightnessIndex);
    }

    /**
     * Stops the controller before releasing it. Setting the field to null makes every later remote
     * check skip it.
     */
    private void releaseRemoteController() {
        if (remoteController != null) {
            remoteController.stop();
            remoteController.release();
            remoteController = null;
        }
    }

    /**
     * The subclass gate canOpenThumbnail comes first. A click does nothing when no thumbnail has
     * been loaded.
     */
    private void onThumbnailClicked(View v) {
        if (!canOpenThumbnail()) {
            return;
        }
        if (lastThumbnail != null) {
            showReviewImage(lastThumbnail.getUri());
        }
    }

    private void setFlashMode(String flash) {
    }

    private void setWhiteBalance(String whiteBalance) {
    }

    /**
     * Leaves the index unchanged below Lollipop. When CameraApp.needsZoomAdjustment is true and
     * the picture width is 2592, indices 0 to 5 become 0, 6 to 11 become 12, and 12 or more pass
     * through; for example 8 becomes 12. Otherwise only index 1 changes, to 0.
     */
    private int adjustZoomForPictureSize(int index) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return index;
        }
        int result = index;
        if (CameraApp.needsZoomAdjustment()) {
            if (cameraParameters.getPictureSize().width == 2592) {
                if (index < 6) {
                    result = 0;
                } else if (index < 12) {
                    result = 12;
                }
            }
        } else {
            if (index == 1) {
                result = 0;
            }
        }
        return result;
    }

    /**
     * Does nothing when zoom is unsupported. It writes the remembered zoomIndex into
     * cameraParameters only (not to the camera), sizes the zoom ring from the maximum and the
     * ratio table, and attaches both the ring listener and the camera's smooth-zoom listener.
     * onCameraOpened calls it after onCameraStarted.
     */
    protected void initZoom() {
        if (!cameraParameters.isZoomSupported()) {
            return;
        }

        maxZoom = cameraParameters.getMaxZoom();
        if (zoomControl == null) {
            zoomControl = (ZoomControl) findViewById2(R.id.zoom_control);
        }
        cameraParameters.setZoom(zoomIndex);
        zoomControl.setZoomMax(maxZoom);
        zoomControl.setZoomRatios(cameraParameters.getZoomRatios());
        zoomControl.setZoomIndex(cameraParameters.getZoom());
        zoomControl.setOnZoomChangeListener(new ZoomRingListener());
        camera.setZoomChangeListener(zoomChangeHandler);
        zoomValueText = (RotateTextView) findViewById2(R.id.zoomValueText);
    }

    protected abstract boolean isRecording();

    protected abstract void stopRecording();

    protected abstract void applyZoom();

    /**
     * Reads the current display rotation and derives the preview rotation for cameraId from it.
     * The result is applied only when a camera is open; otherwise it is kept for later.
     */
    protected void updateDisplayOrientation() {
        displayOrientation = TimeFormatter.getDisplayRotation(getActivity2());
        cameraRotation = TimeFormatter.getDisplayOrientation(
                displayOrientation, cameraId);
        if (camera != null) {
            camera.setDisplayOrientation(cameraRotation);
        }
    }

    protected abstract boolean isShutterEnabled();

    /** A half-press of the shutter; modes that focus before a shot override it. */
    @Override
    public void onShutterButtonFocus(boolean pressed) {
    }

    protected boolean connectCamera() {
        boolean success = false;
        int errorCode = CameraManager.getInstance().requestCamera(activity, cameraId);
        // Code 5 (disabled by policy) shows the camera-disabled error and 1 counts as success.
        // Any other code returns false without showing a message.
        if (errorCode == 5) {
            TimeFormatter.showError(getActivity2(),
                    R.string.camera_disabled);
        } else if (errorCode == 1) {
            success = true;
        }
        return success;
    }

    protected void releaseCamera() {
        // Listeners are detached before the reference is dropped, so callbacks from the old camera
        // no longer reach this controller.
        if (camera != null) {
            camera.setZoomChangeListener(null);
            camera.setFaceDetectionListener(null);
            camera.setErrorCallback(null);
            camera = null;
        }
        // Also stops an open that has not answered yet, so no camera stays held after a pause.
        CameraManager.getInstance().stopCamera();
    }

    /**
     * Re-reads free space for the configured save directory and refreshes the on-screen warning to
     * match.
     */
    protected void refreshStorageStatus() {
        storageStatus = MediaSaver.getAvailableSpace(
                cameraSettings.getSaveDirectory());
        updateStorageNotice();
    }

    /**
     * Closes at most one kind of popup per call: active control popups first, otherwise the
     * progress popup. Returns true when something was closed; onTouch and onBackKey use this to
     * decide whether an input was used up by the close.
     */
    protected boolean dismissPopups() {
        boolean dismissed = false;
        ControlCallbacks controls = ControlCallbacks.getInstance(getAppContext());
        if (controls.isActive()) {
            controls.hideAll();
            dismissed = true;
        } else if (progressPopup.isShowing()) {
            progressPopup.dismiss();
            dismissed = true;
        }
        return dismissed;
    }

    /**
     * Skips the write while a picture is being taken. A RuntimeException from the camera is logged
     * together with the dumped parameters and gives false, so callers must not assume the
     * parameters took effect.
     */
    protected boolean applyCameraParameters() {
        boolean success = false;
        try {
            if (!isTakingPicture) {
                camera.setParameters(cameraParameters);
                success = true;
            } else {
                AppLog.warning("CameraControlActivity",
                        "Skipped  to setParameters: now taking picture ");
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            AppLog.warning("CameraControlActivity",
                    "Failed to setParameters: parameters:" +
                            CameraSettings.dumpParameters(cameraParameters));
        }
        return success;
    }

    protected void applyFlashAndWhiteBalance() {
        setFlashMode(cameraParameters.getFlashMode());
        setWhiteBalance(cameraParameters.getWhiteBalance());
        setOrientationForViews(orientationDegrees);
    }

    protected abstract boolean hasEnoughStorage();

    protected void showNoticeDialog() {
        showDialog("NoticeMessageDialogFragment", null);
    }

    /**
     * Negative status codes take priority over the free-space check. A single notice is reused and
     * its text replaced; when no error remains, it is cancelled and set to null.
     */
    protected void updateStorageNotice() {
        String error = null;
        if (storageStatus == -1L) {
            error = getString2(R.string.no_storage);
        } else if (storageStatus == -2L) {
            error = getString2(R.string.preparing_sd);
        } else if (storageStatus == -3L) {
            error = getString2(R.string.access_sd_fail);
        } else if (!hasEnoughStorage()) {
            error = getString2(R.string.not_enough_space);
        }

        if (error != null) {
            if (storageNotice == null) {
                storageNotice = OnScreenNotice.makeText(activity, error);
            } else {
                storageNotice.setText(error);
            }
            storageNotice.show();
        } else if (storageNotice != null) {
            storageNotice.cancel();
            storageNotice = null;
        }
    }

    /**
     * Finds the current mode's position and moves to the next with wrap-around. For mode 2 that is
     * position 2, then 3, which wraps to 0, giving mode 0. An unknown mode counts as position 0
     * and moves to mode 1.
     */
    protected void cycleDisplaySize() {
        int thisSizeMode = 0;
        for (int i = 0; i < DISPLAY_SIZE_MODES.length; i++) {
            if (displaySizeMode == DISPLAY_SIZE_MODES[i]) {
                thisSizeMode = i;
                break;
            }
        }
        int nextSizeMode = thisSizeMode + 1;
        if (nextSizeMode >= DISPLAY_SIZE_MODES.length) {
            nextSizeMode = 0;
        }
        displaySizeMode = DISPLAY_SIZE_MODES[nextSizeMode];

        applyDisplaySize(displaySizeMode);
        setDisplayIcon(displaySizeMode);
    }

    /**
     * Only updates cameraParameters. A later applyCameraParameters is needed before the camera
     * uses the zoom.
     */
    protected void restoreZoom() {
        if (cameraParameters.isZoomSupported()) {
            cameraParameters.setZoom(zoomIndex);
        }
    }

    /**
     * Returns the brightness that was set before the change, so a caller can restore it.
     */
    protected float setWindowBrightness(float brightness) {
        WindowManager.LayoutParams params = this.getWindow()
                .getAttributes();
        float origBrightness = params.screenBrightness;
        params.screenBrightness = brightness;
        getWindow().setAttributes(params);
        return origBrightness;
    }

    /**
     * Skipped until batteryView has been found in onCreate2. The redraw is requested explicitly
     * after the level changes.
     */
    @Override
    public void onBatteryChanged(int percent, int visibility) {
        if (batteryView != null) {
            batteryView.setLevel(percent, visibility);
            batteryView.invalidate();
        }
    }

    /**
     * Any failure to attach the surface releases the camera, shows a long toast and finishes the
     * activity, so the screen never stays up without a preview.
     */
    protected void setPreviewDisplay(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
        } catch (Throwable ex) {
            ex.printStackTrace();
            releaseCamera();
            ToastHelper.showToast(
                    getAppContext(), R.string.msg_failed_to_start_camera,
                    Toast.LENGTH_LONG).show();
            finish2();
        }

    }

    protected abstract void onPreviewSizeChanged(
            SurfaceHolder holder, int format, int width, int height);

    @Override
    public void onViewClick(View view) {
        showSoundRemotePopup();
    }

    /**
     * When controls are hidden, the panel, all three shutter controls, the zoom ring and the
     * recording time are hidden. When they are shown again, updateRemoteControls chooses the
     * shutter control. In sound mode the RMS view is linked to the controller again and its border
     * set to the controller's threshold.
     */
    @Override
    public void onActivationChanged(View control,
                                            boolean isHidden) {
        int visibility = isHidden ? View.GONE : View.VISIBLE;

        if (controlPanel != null) {
            controlPanel.setVisibility(visibility);
            controlPanel.invalidate();
        }

        if (isHidden) {
            shutterButton.setVisibility(View.INVISIBLE);
            soundRemoteButton.setVisibility(View.INVISIBLE);
            headsetRemoteButton.setVisibility(View.INVISIBLE);
        } else {
            updateRemoteControls();
        }
        if (zoomControl != null) {
            zoomControl.setVisibility(visibility);
        }
        if (isRecordingTime() && !isHidden) {
            recordingTimeText.setVisibility(View.VISIBLE);
        } else {
            recordingTimeText.setVisibility(View.GONE);
        }
        if (!isHidden && "2".equals(remoteMode)
                && this.remoteController != null) {
            RmsView rms = soundRemoteButton.getRmsView();
            CameraController cameraController = (CameraController) this.remoteController;
            cameraController.setListener(rms);
            rms.setBorder(cameraController.getThresholdDb());
        }
    }

    /**
     * Only display mode 2 lifts the recording-time box, by the control panel height plus the zoom
     * bar width. Every other mode uses a margin of 0.
     */
    protected void adjustBottomMargin(RelativeLayout.LayoutParams recordingTimeRectParams) {
        int bottomMargin = 0;
        if (displaySizeMode == 2) {
            Resources res = getResources();
            bottomMargin += res.getDimensionPixelSize(
                    R.dimen.coltrol_panel_height)
                    + res.getDimensionPixelSize(R.dimen.zoom_bar_width);
        }
        recordingTimeRectParams.bottomMargin = bottomMargin;
    }

    /**
     * Reloads from the media store only when the cached thumbnail's URI differs from the latest
     * one. If that finds nothing, it falls back to the last_thumb file written in onPause2, and
     * then to a placeholder image.
     */
    protected void loadLastThumbnail(MediaClient mediaClient) {
        String directoryHash = cameraSettings.getDirectoryHash();
        if (lastThumbnail == null || !TimeFormatter.isSameUri(
                lastThumbnail.getUri(), mediaClient.getLastUri())) {
            lastThumbnail = Thumbnail.getLastThumbnail(
                    directoryHash, mediaClient);
        }
        if (lastThumbnail == null) {
            lastThumbnail = Thumbnail.loadFrom(
                    new File(getFilesDir2(), "last_thumb"));
        }
        if (lastThumbnail != null) {
            thumbnailButton.setBitmap(lastThumbnail.getBitmap());
        } else {
            thumbnailButton
                    .setImageResource(R.drawable.no_image);
        }

    }

    /**
     * Handles only the camera-mode, grid and remote-mode indicators; changes on other indicators
     * do nothing here. The grid mode is read from preferenceStore, while the other two come from
     * the group's shared preferences, with defaults "1" and "0".
     */
    @Override
    public void onIndicatorButtonChanged(IndicatorButton indicatorButton) {
        if (indicatorButton == cameraModeIndicator) {
            String mode = preferenceGroup.getSharedPreferences()
                    .getString("pref_camera_mode_key", "0");
            setCameraMode(mode);
        } else if (indicatorButton == gridIndicator) {
            String gridType = preferenceStore.getString("pref_grid_mode_key", "1");
            setGridType(gridType);
        } else if (indicatorButton == remoteModeIndicator) {
            String mode = preferenceGroup.getSharedPreferences()
                    .getString("pref_remote_mode_key", "0");
            setRemoteMode(mode);
        }
    }

    /**
     * Does nothing without a controller. Otherwise it stops a running recording first, or else
     * toggles the controller on or off, and then refreshes the sound button's state.
     */
    @Override
    public void onRmsViewClick(RmsView rmsView) {

        if (remoteController != null) {
            if (isRecording()) {
                stopRecording();
            } else if (remoteController.isRunning()) {
                remoteController.stop();
            } else {
                remoteController.start(true);
            }
            updateCapturingState(false);
        }
    }

    /**
     * Any exception from show() is swallowed, so calling this while the window cannot show dialogs
     * does not crash.
     */
    protected void showProgress(String message) {
        progressDialog.setMessage(message);
        try {
            progressDialog.show();
        } catch (Exception ignored) {
            // ignored
        }
    }

    @Override
    public void onWindowFocusChanged2(boolean hasFocus) {
    }

    /**
     * A result arriving after pause is ignored. On success it reads the cached parameters
     * (returning false when there are none), records whether the camera faces front, lets the
     * subclass start, sets up zoom, and starts the orientation polling that CameraStateHandler
     * repeats.
     */
    protected boolean onCameraOpened(int result, Camera camera) {
        if (isPaused) {
            return false;
        }
        // Result code 2 means the camera opened; 4 (open failed) shows the connection error. Any
        // other code returns false, so onCameraReady is skipped.
        if (result == 2) {
            this.camera = camera;
            cameraParameters = CameraManager
                    .getInstance().getParameters();
            if (cameraParameters == null) {
                return false;
            }
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            frontFacing = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
            onCameraStarted();
            initZoom();
            cameraHandler.sendEmptyMessageDelayed(
                    MSG_CHECK_ORIENTATION, ORIENTATION_CHECK_DELAY);
            return true;
        } else if (result == 4) {
            progressDialog.dismiss();
            TimeFormatter.showError(getActivity2(),
                    R.string.cannot_connect_camera);
        }
        return false;
    }

    /**
     * Routes focus and headset keys by remoteMode. In headset mode, an ENTER press that closes a
     * popup returns false; on key-up, ENTER, the headset hook and the media play, pause and stop
     * keys fire the shutter. Every other path returns true.
     */
    @Override
    public boolean onBackKey(KeyEvent event) {
        if ("0".equals(remoteMode)) {
            shutterButton.requestFocus();
        } else if ("1".equals(remoteMode)) {
            int action = event.getAction();
            if (action == KeyEvent.ACTION_DOWN) {
                headsetRemoteButton.requestFocus();
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    if (dismissPopups()) {
                        return false;
                    }
                }
            } else if (action == KeyEvent.ACTION_UP) {
                int keyCode = event.getKeyCode();
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        onShutterClicked();
                        break;
                    default:
                        break;
                }
            }
        } else {
            soundRemoteButton.requestFocus();
        }

        return true;
    }

    /**
     * Touches are ignored until a camera is attached. After that, every event goes to the pinch
     * detector and is consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (camera == null) {
            return false;
        }
        if (scaleDetector != null) {
            scaleDetector.onTouchEvent(event);
        }
        return true;
    }

    /**
     * ratio is in hundredths, so 250 shows as "x2.5". The label stays at full opacity for 650 ms,
     * fades out over 150 ms, and its alpha is set to 0 at the end so it stays hidden. zoomIndex is
     * adjusted for the picture size before the subclass applies it.
     */
    protected void showZoomValue(int zoom, int ratio) {
        if (isPaused) {
            return;
        }
        zoomValueText.setVisibility(View.VISIBLE);
        zoomValueText.setAlpha(1f);
        zoomIndex = adjustZoomForPictureSize(zoom);
        applyZoom();
        String ratioValue = String.format("x%2.1f", ratio / 100f);
        zoomValueText.setText(ratioValue);
        AlphaAnimation animation = new AlphaAnimation(1f, 0f);
        animation.setFillAfter(true);
        animation.setStartOffset(650);
        animation.setDuration(150);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                zoomValueText
                        .setAlpha(0f);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        zoomValueText.startAnimation(animation);
    }

    /**
     * From JELLY_BEAN_MR2 on, the in-app settings popup opens. Older platforms go straight to the
     * Bluetooth settings.
     */
    @Override
    public void onSettingClicked(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            showAndroidSettingPopup();
        } else {
            AndroidSettingListPopup
                    .openBluetoothSettings(activity.getApplicationContext());
        }
    }

    /**
     * The old controller is released before it is replaced. Mode "0" leaves no controller; any
     * other mode gets a new one with this class as listener. In mode "2" the button state is 2 if
     * the controller is already running, else 0. setRemoteActive(false) then stops the new
     * controller in every non-"0" mode, and updateRemoteControls switches the visible button.
     */
    protected void setRemoteMode(String mode) {
        this.remoteMode = mode;
        if (remoteController != null) {
            remoteController.release();
        }
        if ("0".equals(mode)) {
            remoteController = null;
        } else {
            remoteController = CameraProvider.ShutterFactory
                    .create(getAppContext(), mode);
            remoteController.setListener(this);
            if ("2".equals(mode)) {
                if (remoteController.isRunning()) {
                    soundRemoteButton.setState(2);
                } else {
                    soundRemoteButton.setState(0);
                }
            } else if ("1".equals(mode)) {
                // The first time (p7 still true), headset mode shows the notice dialog. Its OK
                // button clears p7 and calls this method again with "1", which then runs the
                // voice-dialer, default-app and airplane-mode checks, one dialog at most.
                if (activity.getSharedPreferences("startup_pref", Context.MODE_PRIVATE)
                        .getBoolean("p7", true)) {
                    showNoticeDialog();
                } else {
                    // 音声コマンドの起動アプリの設定
                    boolean result = TimeFormatter.isVoiceDialerEnabled(getAppContext());
                    if (result) {
                        showDialog(
                                "VoiceCommandSettingDialogFragment", null);
                    } else {
                        // デフォルトアプリの設定の確認
                        boolean defaultCleared = checkDefaultVoiceApp();
                        if (!defaultCleared) {
                            // 機内モード確認ダイアログ表示
                            if (((CameraActivityBase) activity)
                                    .checkStartup()) {
                                showAirplaneModeNotice();
                            }
                        }
                    }
                }
                ((HeadsetShutter) remoteController)
                        .setListener(headsetRemoteButton);
                remoteController.start(true);
            }
            setRemoteActive(false);
        }
        updateRemoteControls();
    }

    /**
     * The flash and grid indicators are forced on whatever the flag says. The shutter button is
     * only ever enabled here, never disabled.
     */
    protected void setControlsEnabled(boolean enabled) {
        if (controlButtons != null) {
            for (View view : controlButtons) {
                view.setEnabled(enabled);
            }
        }
        // UIボタンを操作可にする
        if (flashIndicator != null) {
            flashIndicator.setEnabled(true);
        }
        if (gridIndicator != null) {
            gridIndicator.setEnabled(true);
        }
        if (enabled) {
            shutterButton.setEnabled(true);
        }
        if (thumbnailButton != null) {
            thumbnailButton.setEnabled(enabled);
        }

        if (soundRemoteButton != null) {
            soundRemoteButton.setEnabled(enabled);
        }
    }

    /**
     * Releasing the camera focus key ends a half-press, but only while the shutter is enabled. All
     * key-ups are reported as handled.
     */
    @Override
    public boolean onKeyUp2(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_FOCUS:
                if (shutterButton.isEnabled()) {
                    onShutterButtonFocus(false);
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Persists the choice first. Turning it off stops location recording and marks the icon -1.
     * Turning it on marks the icon 0 and records the location if one is available; otherwise, once
     * the preview is running, a popup inflated once into frame_layout asks for location to be
     * enabled.
     */
    @Override
    public void onLocationSettingChanged(boolean isEnabled) {
        AppLog.info("CameraControlActivity",
                "onChangeLocationSetting");
        RecordLocationPreference.put(
                preferenceStore.getPreferences(), isEnabled);
        if (!isEnabled) {
            locationManager.recordLocation(false);
            if (imageSizeButton != null) {
                imageSizeButton
                        .setLocationState(-1);
            }
        } else {
            if (imageSizeButton != null) {
                imageSizeButton
                        .setLocationState(0);
            }

            if (locationManager.isLocationAvailable()) {
                locationManager.recordLocation(true);
            } else if (isPreviewStarted()) {
                if (locationPopup == null) {
                    locationPopup = (LocationEnablePopup) LayoutInflater
                            .from(getAppContext())
                            .inflate(
                                    R.layout.location_enable_popup,
                                    null);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.CENTER_IN_PARENT);
                    ((ViewGroup) findViewById2(R.id.frame_layout)).addView(
                            locationPopup, params);
                }
                locationPopup.show(compassHeading);
            }
        }
    }

    /**
     * A voice-command intent arriving while headset mode is active is passed to the controller as
     * a trigger through notifyListener.
     */
    @Override
    protected void onNewIntent2(Intent intent) {
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_VOICE_COMMAND)
                && "1".equals(remoteMode) && remoteController != null) {
            remoteController.notifyListener();
        }
    }

    /**
     * Grid types "1", "3" and "5" enable the spirit level and show the direction text; any other
     * type disables the level and hides the text.
     */
    protected void setGridType(String gridType) {
        gridView.setGridType(gridType);
        boolean enabled = gridType.equals("1")
                || gridType.equals("3") || gridType.equals("5");
        spiritLevelView.setEnabled(enabled);
        if (enabled) {
            directionView.setVisibility(View.VISIBLE);
        } else {
            directionView.setVisibility(View.INVISIBLE);
        }
        gridView.invalidate();
    }

    protected abstract void startPreview(boolean updatePreviewSize);

    /**
     * Picks the supported preview size that best matches width/height, for example 1920x1080
     * giving about 1.78. When it differs from the current size, preview stops, the size and the
     * ring's zoom are written, and on success the cached parameters replace the local copy and
     * true is returned. False means no change or a failed write; the caller restarts preview.
     */
    protected boolean updatePreviewSize(int width, int height) {
        List<Camera.Size> sizes = cameraParameters.getSupportedPreviewSizes();
        Camera.Size optimalSize = TimeFormatter.getOptimalPreviewSize(
                getAppContext(), sizes, (double) width / height);
        Camera.Size originalSize = cameraParameters.getPreviewSize();
        if (!originalSize.equals(optimalSize)) {
            camera.stopPreview();
            cameraParameters.setPreviewSize(
                    optimalSize.width, optimalSize.height);
            if (zoomControl != null) {
                cameraParameters
                        .setZoom(zoomControl.getZoomIndex());
            }
            if (applyCameraParameters()) {
                Camera.Parameters cached = CameraManager
                        .getInstance().getParameters();
                if (cached != null) {
                    cameraParameters = cached;
                    return true;
                }
            }
        }
        return false;
    }

    protected abstract void stopPreview(boolean clearOverlay);

    protected abstract boolean setCameraMode(String cameraModeStr);

    /**
     * Places the recording-time box. Tablets always anchor it bottom-left with no margin. Phones
     * anchor it bottom-right at 90 and 270 degrees (margin from adjustBottomMargin) and top-left
     * at 0 and 180. Any other value of orientation % 360, such as 45, leaves the rules unchanged.
     */
    protected void rotateLayouts(int orientation) {

        if (recordingTimeRect != null) {
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) recordingTimeRect
                    .getLayoutParams();
            int rule = 0;
            if (TimeFormatter.isTablet()) {
                switch (orientation % 360) {
                    case 0:
                    case 180:
                        rule = RelativeLayout.ALIGN_PARENT_LEFT;
                        param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                        param.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                        param.addRule(rule);
                        param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        param.bottomMargin = 0;
                        break;
                    case 90:
                    case 270:
                        rule = RelativeLayout.ALIGN_PARENT_LEFT;
                        param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                        param.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                        param.addRule(rule);
                        param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        param.bottomMargin = 0;
                        break;
                }
            } else {
                switch (orientation % 360) {
                    case 90:
                    case 270:
                        rule = RelativeLayout.ALIGN_PARENT_RIGHT;
                        param.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                        param.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                        param.addRule(rule);
                        param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        adjustBottomMargin(param);
                        break;
                    case 0:
                    case 180:
                        rule = RelativeLayout.ALIGN_PARENT_RIGHT;
                        param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                        param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                        param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        param.bottomMargin = 0;
                        break;
                }
            }
            recordingTimeRect.setLayoutParams(param);
            previewFrame.requestLayout();
        }
    }

    /**
     * Odd quarter turns stack the labels vertically: 90/90 is 1 and 270/90 is 3 (vertical), while
     * 0 and 180 give 0 and 2 (horizontal). Null entries are skipped. The recording box is moved
     * only once rotatableViews exists.
     */
    protected void setOrientationForViews(int orientation) {
        if (labelsLayout != null) {
            if (((orientation / 90) & 1) == 1) {
                labelsLayout
                        .setOrientation(LinearLayout.VERTICAL);
            } else {
                labelsLayout
                        .setOrientation(LinearLayout.HORIZONTAL);
            }
        }

        if (rotatableViews != null) {
            for (Orientable view : rotatableViews) {
                if (view != null) {
                    view.setOrientation(orientation);
                }
            }
            rotateLayouts(orientation);
        }
    }

    /**
     * Each call cancels any pending clear and sets the flag again. With auto, the flag is cleared
     * after 120000 ms (two minutes); since onUserInteraction2 calls this, every interaction
     * restarts that countdown.
     */
    protected void keepScreenOn(boolean auto) {
        cameraHandler.removeMessages(MSG_CLEAR_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (auto) {
            cameraHandler.sendEmptyMessageDelayed(
                    MSG_CLEAR_SCREEN_ON, 120000L);
        }
    }

    /**
     * Volume-key press handling chosen by the volume-key setting. "1": a negative step
     * half-presses the shutter and a positive one cycles the display size. "2": a zoom step. "3":
     * performZoom(1) for a negative step and performZoom(0) for a positive one, or a toast when
     * zoom is missing. Other values do nothing.
     */
    protected void onVolumeKeyAction(int step) {
        String volumeKeyAction = cameraSettings.getVolumeKeyAction();
        if ("1".equals(volumeKeyAction)) {
            if (step < 0) {
                onShutterButtonFocus(true);
            } else {
                // プレビューサイズ
                cycleDisplaySize();
            }
        } else if ("2".equals(volumeKeyAction)) {
            onZoomStep(step);
        } else if ("3".equals(volumeKeyAction)) {
            if (zoomControl != null) {
                if (step < 0) {
                    zoomControl
                            .performZoom(1);
                } else {
                    zoomControl
                            .performZoom(0);
                }
            } else {
                ToastHelper.showToast(getAppContext(),
                        R.string.msg_zoom_not_supported,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sound mode shows state 3 while capturing, otherwise 2 if the controller is running and 1 if
     * not. Headset mode passes the flag through. Nothing happens without a controller.
     */
    protected void updateCapturingState(boolean isCapturing) {
        if (this.remoteController != null) {
            if ("2".equals(remoteMode)) {
                int state = 3;
                if (!isCapturing) {
                    if (remoteController.isRunning()) {
                        state = 2;
                    } else {
                        state = 1;
                    }
                }
                soundRemoteButton.setState(state);
            } else if ("1".equals(remoteMode)) {
                headsetRemoteButton.setIsCapturing(isCapturing);
            }
        }
    }

    protected abstract void onZoomStep(int step);

    /**
     * Starts or stops the current controller, if there is one. The controller itself is kept.
     */
    protected void setRemoteActive(boolean isActive) {
        if (remoteController != null) {
            if (isActive) {
                remoteController.start(true);
            } else {
                remoteController.stop();
            }
        }
    }

    /**
     * Key-release side of onVolumeKeyAction. In mode "1" releasing a negative step ends the
     * half-press and fires the shutter. In mode "3" it calls performZoom(2), and mode "2" needs
     * nothing on release.
     */
    protected void onVolumeKeyUp(int step) {
        String volumeKeyAction = cameraSettings.getVolumeKeyAction();
        if ("1".equals(volumeKeyAction)) {
            if (step < 0) {
                onShutterButtonFocus(false);
                onShutterClicked();
            }
        } else if ("2".equals(volumeKeyAction)) {
            // zoomstopは無処理
        } else if ("3".equals(volumeKeyAction)) {
            if (zoomControl != null) {
                zoomControl
                        .performZoom(2);
            }
        }
    }

    /**
     * Menu items 0, 1 and 3 open activities. Item 0 adds extras for an unsupported video snapshot
     * or zoom. Items 2 and 4 hide the control popups before asking the host activity for its
     * dialog, and item 5 opens the external app. Unknown ids do nothing.
     */
    @Override
    public void onOptionSelected(int itemId) {
        Class nextActivity = null;
        Intent nextIntent = new Intent();
        switch (itemId) {
            case 0:
                nextActivity = CameraPreferenceActivity.class;
                if (!cameraParameters.isVideoSnapshotSupported()) {
                    nextIntent.putExtra("disable_snapshot", true);
                }
                if (!cameraParameters.isZoomSupported()) {
                    nextIntent.putExtra("disable_zoom", true);
                }
                break;
            case 1:
                nextActivity = WebviewActivity.class;
                nextIntent.putExtra("ext_page", "help");
                break;
            case 2:
                ControlCallbacks.getInstance(getActivity2())
                        .hideAll();
                ((CameraActivityBase) activity)
                        .showPurchaseDialog();
                break;
            case 3:
                nextActivity = InformationActivity.class;
                break;
            case 4:
                ControlCallbacks.getInstance(getActivity2())
                        .hideAll();
                ((CameraActivityBase) activity)
                        .showRecommendDialog();
                break;
            case 5:
                // Start Timelapse app
                openTimelapseApp();
                break;
            default:
                break;
        }

        if (nextActivity != null) {
            nextIntent.setClass(getAppContext(), nextActivity);
            startActivity2(nextIntent);
        }
    }

    /**
     * The camera result handler is installed first, so an open result reaches this instance.
     * Preferences for cameraId load before the settings that depend on them. The progress dialog
     * stays up until onCameraReady or an open error dismisses it. Storage status is re-read but
     * the notice is not refreshed here. Always returns true.
     */
    @Override
    protected boolean onResume2() {

        CameraManager.getInstance().setCallbackHandler(
                new CameraMessageHandler());
        preferenceStore.load(getAppContext(), cameraId);
        cameraSettings = CameraPreferenceActivity.CameraSettings.load(getAppContext());
        isPaused = false;
        ensureMediaStore();
        keepScreenOn(true);
        startUptime = SystemClock.uptimeMillis();
        createSoundPlayer();
        orientationListener.register();
        boolean isEnabled = RecordLocationPreference.get(
                preferenceStore);
        locationManager.recordLocation(isEnabled);
        batteryView.setShowThreshold(cameraSettings
                .getBatteryStateVisibility());
        loadLastThumbnail(mediaStore);
        storageStatus = MediaSaver.getAvailableSpace(
                cameraSettings.getSaveDirectory());
        ControlCallbacks.getInstance(getActivity2()).hideAll();
        saveScreenBrightness();
        boolean showVerticalLevel = cameraSettings.isVerticalLevelVisible();
        spiritLevelView.setShowVerticalLevel(showVerticalLevel);
        directionView.setText("");
        showProgress(getString2(R.string.progress_opening_camera));
        return true;
    }

    protected abstract void initCameraView();

    protected abstract boolean isPreviewStarted();

    /**
     * Runs only after a successful open. The remote mode comes from the shared preferences with
     * "0" as default, so each resume rebuilds the remote controller released in onPause2.
     */
    protected void onCameraReady() {
        progressDialog.dismiss();
        applyDisplaySize(displaySizeMode);
        setDisplayIcon(displaySizeMode);
        setRemoteMode(preferenceGroup.getSharedPreferences()
                .getString("pref_remote_mode_key", "0"));

    }

    /**
     * Passes the tracker's state straight to the image-size button's location icon and redraws it.
     */
    @Override
    public void onLocationStateChanged(int state) {
        AppLog.info("CameraControlActivity",
                "onChangeLocationState:" + state);
        if (imageSizeButton != null) {
            imageSizeButton.setLocationState(state);
            imageSizeButton.invalidate();
        }
    }

    @Override
    public void onUserInteraction2() {
        keepScreenOn(true);
    }

    /**
     * initCameraView runs before the voice-command check. If that check finishes the activity, the
     * rest is skipped and isInitialized stays false, so onDestroy2 does not touch listeners that
     * were never set. dialogFragments must exist before any showDialog call, and progressDialog
     * before onResume2 shows it.
     */
    @Override
    protected void onCreate2() {
        initCameraView();
        if (handleVoiceCommand()) {
            return;
        }

        isStarted = false;
        isPaused = false;

        dialogFragments = new HashMap<>();
        cameraCount = CameraManager.getInstance().getCameraCount();

        progressPopup = new RotateDialog(
                getActivity2(), R.layout.rotate_dialog);

        loadCameraPreferences();
        setupThumbnail();

        shutterButton = (ShutterButton) findViewById2(R.id.shutter_button);
        shutterButton.setOnShutterButtonListener(this);
        shutterButton.setVisibility(View.VISIBLE);
        shutterButton.setEnabled(false);
        soundRemoteButton = (SoundRemoteControlButton) findViewById2(R.id.rms_control_button);
        soundRemoteButton.setRemoteControlButtonListener(this);
        soundRemoteButton.setBackgroundDrawable(R.drawable.remote_controller_bk);
        headsetRemoteButton = (HeadsetRemoteControlButton) findViewById2(R.id.headset_control_button);
        headsetRemoteButton.setHeadsetRemoteControlButtonListener(this);
        headsetRemoteButton.setBackgroundDrawable(R.drawable.headset_button_bk);
        displayButton = findViewById2(R.id.display_button);
        displayButton.setOnClickListener(this);
        brightnessIndicator = (RotateImageView) findViewById2(R.id.onscreen_brightness_indicator);
        brightnessIndicator.setOnClickListener(this);
        preferenceButton = (RotateImageView) findViewById2(R.id.preference_button);
        batteryView = (BatteryView) findViewById2(R.id.battery_view);

        TimeFormatter.setupWindow(getWindow());
        controlPanel = (RelativeLayout) findViewById2(R.id.control_panel);
        labelsLayout = (LinearLayout) findViewById2(R.id.labels);

        previewFrame = (PreviewFrameLayout) findViewById2(R.id.frame);
        previewFrame.setAspectRatioEnabled(false);

        orientationListener = new OrientationSensorListener(getAppContext());
        spiritLevelView = (SpiritLevelView) findViewById2(R.id.spiritLevel);
        gridView = (GridIndicatorView) findViewById2(R.id.gridView);
        directionView = (TextView) findViewById2(R.id.direction_view);
        initRecordingViews();

        locationManager = new LocationTracker(getAppContext(), this);

        SurfaceView preview = (SurfaceView) findViewById2(R.id.camera_preview);
        preview.getHolder().addCallback(this);

        createOptionListPopup();
        initSensors();

        ControlCallbacks.getInstance(getAppContext()).setListener(this);

        zoomIndex = 0;

        progressDialog = new ProgressDialog(activity);
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setOnKeyListener(this);
        displaySizeMode = 2;
        // 連続戻るで終了のイベント解除のための境界値.
        lastBackPressTime = System.currentTimeMillis() - 2000;
        isInitialized = true;
    }

    protected void setBottomVisibility(int visibility) {
        flashIndicator.setVisibility(visibility);
        whiteBalanceIndicator.setVisibility(visibility);
    }

    @Override
    protected void onStop2() {
        dismissDialogs();
    }

    /**
     * Icon index matches savedWindowValues: 0 is full brightness, 1 is half, and any other index
     * is the saved window value.
     */
    protected void setBrightnessIcon(int brightnessIndex2) {
        int resId;
        if (brightnessIndex2 == 0) {
            resId = R.drawable.ic_brightness_high;
        } else if (brightnessIndex2 == 1) {
            resId = R.drawable.ic_brightness_normal;
        } else {
            resId = R.drawable.ic_brightness_default;
        }
        brightnessIndicator.setImageResource(resId);
    }

    /**
     * The remote controller is released first. isPaused is set before anything else is torn down,
     * so a late camera result or view update is ignored. An unsaved thumbnail is written to
     * last_thumb for the next loadLastThumbnail and then dropped. The sound player, media client
     * and pending orientation checks are released or cancelled.
     */
    @Override
    protected void onPause2() {
        releaseRemoteController();

        isPaused = true;
        orientationListener.unregister();
        clearKeepScreenOn();

        dismissPopups();
        if (locationManager != null) {
            locationManager.recordLocation(false);
        }

        if (lastThumbnail != null && !lastThumbnail.isSaved()) {
            lastThumbnail.saveTo(new File(getFilesDir2(),
                    "last_thumb"));
        }
        lastThumbnail = null;
        if (storageNotice != null) {
            storageNotice.cancel();
            storageNotice = null;
        }

        if (soundPlayer != null) {
            soundPlayer.release();
            soundPlayer = null;
        }

        if (mediaStore != null) {
            mediaStore.release();
            mediaStore = null;
        }

        cameraHandler.removeMessages(MSG_CHECK_ORIENTATION);
    }

    /**
     * Mode 0 gets the small icon and mode 1 the medium one. Any other value, including 2, gets the
     * large icon.
     */
    protected void setDisplayIcon(int displaySizeMode2) {
        int id = 0;
        if (displaySizeMode2 == 0) {
            id = R.drawable.ic_display_s;
        } else if (displaySizeMode2 == 1) {
            id = R.drawable.ic_display_m;
        } else {
            id = R.drawable.ic_display_l;
        }
        displayButton.setBackgroundResource(id);
    }

    /**
     * Shared singletons and the surface callback are always released. View listeners are cleared
     * only when onCreate2 ran to the end, because the views they sit on are found there.
     */
    @Override
    protected void onDestroy2() {
        CameraManager.getInstance().setCallbackHandler(null);
        ControlCallbacks.release();
        CameraProvider.clearInstance();
        PreferenceStore.releaseInstance();

        SurfaceView preview = (SurfaceView) findViewById2(R.id.camera_preview);
        preview.getHolder().removeCallback(this);
        zoomChangeHandler = null;
        if (zoomControl != null) {
            zoomControl.setOnZoomChangeListener(null);
            zoomControl = null;
        }
        if (isInitialized) {
            shutterButton.setOnShutterButtonListener(null);
            soundRemoteButton.setRemoteControlButtonListener(null);
            headsetRemoteButton
                    .setHeadsetRemoteControlButtonListener(null);
            displayButton.setOnClickListener(null);
            locationManager.setListener(null);
            brightnessIndicator.setOnClickListener(null);
            progressDialog.setOnKeyListener(null);

            if (cameraPicker != null) {
                cameraPicker.setListener(null);
            }
            if (preferenceButton != null) {
                preferenceButton.setOnClickListener(null);
            }
            if (flashIndicator != null) {
                flashIndicator.setOnSettingChangedListener(null);
            }
            if (whiteBalanceIndicator != null) {
                whiteBalanceIndicator.setOnSettingChangedListener(null);
            }
            if (remoteModeIndicator != null) {
                remoteModeIndicator.setOnSettingChangedListener(null);
            }
            if (gridIndicator != null) {
                gridIndicator.setOnSettingChangedListener(null);
            }
            if (cameraModeIndicator != null) {
                cameraModeIndicator.setOnSettingChangedListener(null);
            }
            if (thumbnailButton != null) {
                thumbnailButton.setOnClickListener(null);
            }
            if (optionListPopup != null) {
                optionListPopup.setOnOptionListItemClickListener(null);
            }
        }

        orientationListener = null;
        scaleDetector = null;
        if (mediaStore != null) {
            mediaStore.release();
            mediaStore = null;
        }

    }

    /**
     * Mode 0 hides the overlays (level, grid, battery, direction) and the controls and dims the
     * shutter to alpha 96. Mode 1 keeps the overlays but hides the controls, also at 96. Other
     * modes show all at 255. The direction text ends up visible only when the spirit level is
     * enabled. The camera picker is touched only with more than one camera. The recording box is
     * re-placed last, since its margin depends on the mode.
     */
    protected void applyDisplaySize(int displaySizeMode2) {
        int rootViewsVisible = View.VISIBLE;
        int controlViewsVisible = View.VISIBLE;
        int displayAlpha = 255;
        if (displaySizeMode2 == 0) {
            controlViewsVisible = View.INVISIBLE;
            rootViewsVisible = View.INVISIBLE;
            displayAlpha = 96;
        } else if (displaySizeMode2 == 1) {
            controlViewsVisible = View.INVISIBLE;
            displayAlpha = 96;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            shutterButton.setImageAlpha(displayAlpha);
        } else {
            shutterButton.setAlpha(displayAlpha);
        }
        spiritLevelView.setVisibility(rootViewsVisible);
        gridView.setVisibility(rootViewsVisible);
        batteryView.setVisibility(rootViewsVisible);
        directionView.setVisibility(rootViewsVisible);
        if (spiritLevelView.isEnabled()) {
            directionView.setVisibility(rootViewsVisible);
        } else {
            directionView.setVisibility(View.INVISIBLE);
        }
        if (!cameraSettings
                .isScreenBrightnessVisible()) {
            brightnessIndicator.setVisibility(View.INVISIBLE);
        } else {
            brightnessIndicator.setVisibility(controlViewsVisible);
        }
        preferenceButton.setVisibility(controlViewsVisible);

        if (rootViewsVisible == View.VISIBLE && isRecordingTime()) {
            recordingTimeText.setVisibility(View.VISIBLE);
        } else {
            recordingTimeText.setVisibility(View.GONE);
        }

        Iterator<AbstractIndicatorButton> iter = controlButtons.iterator();
        while (iter.hasNext()) {
            View view = iter.next();
            view.setVisibility(controlViewsVisible);
        }
        thumbnailButton.setVisibility(controlViewsVisible);
        if (zoomControl != null) {
            zoomControl.setVisibility(controlViewsVisible);
        }
        if (cameraCount > 1) {
            cameraPicker.setVisibility(controlViewsVisible);
        }
        rotateLayouts(orientationDegrees);
    }

    /**
     * Dispatches the four clickable views registered in onCreate2 and initIndicators. The
     * preference button toggles the option list.
     */
    @Override
    public void onClick(View view) {
        if (view == displayButton) {
            cycleDisplaySize();
        } else if (view == thumbnailButton) {
            onThumbnailClicked(view);
        } else if (view == preferenceButton) {
            if (optionListPopup.isShown()) {
                optionListPopup.hideWithNotify();
            } else {
                optionListPopup.show(compassHeading);
            }
        } else if (view == brightnessIndicator) {
            cycleScreenBrightness();
        }
    }

    /**
     * Key listener of the opening progress dialog. Releasing BACK cancels it and finishes the
     * activity. Every key is consumed, so the dialog cannot be closed any other way.
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        AppLog.info("CameraControlActivity", "onKey code:" + keyCode);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                progressDialog.cancel();
                finish2();
            }
            return true;
        }

        return true;
    }

    /**
     * Maps a pinch onto a virtual pixel range. The new value is clamped to the minimum and
     * maximum, an unchanged value returns early, and the index is (value - min) * maxZoom / range.
     * With min 100, max 600, maxZoom 30 and value 350 that is 250 * 30 / 500 = 15.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // 拡大縮小イベント処理
        if (zoomControl == null || !zoomControl.isEnabled()) {
            // 実行する条件がない場合.
            return false;
        }
        float scale = detector.getScaleFactor();
        int expectedScaledValue = (int) (scale * (zoomScaleState.scaledValue * scale));
        // 仮想操作領域値の制限
        if (expectedScaledValue < zoomScaleState.minValue) {
            expectedScaledValue = zoomScaleState.minValue;
        } else if (expectedScaledValue > zoomScaleState.maxValue) {
            expectedScaledValue = zoomScaleState.maxValue;
        }
        if (expectedScaledValue == zoomScaleState.scaledValue) {
            return true;
        }
        zoomScaleState.scaledValue = expectedScaledValue;
        int zoomRange = zoomScaleState.maxValue - zoomScaleState.minValue;
        int value = (zoomScaleState.scaledValue - zoomScaleState.minValue)
                * maxZoom / zoomRange;
        zoomControl.setScaledIndex(value);
        return true;
    }

    /**
     * Refused while the zoom ring is absent or disabled. Otherwise the virtual value is seeded
     * from the ring's current index, so a pinch continues from the present zoom.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        AppLog.info("CameraControlActivity", "onScaleBegin");
        if (zoomControl == null || !zoomControl.isEnabled()) {
            // 実行する条件がない場合.
            return false;
        }
        zoomScaleState.begin(zoomControl.getZoomIndex(), maxZoom);
        zoomControl.startZoomGesture();
        return true;
    }

    /**
     * Clears the scaling flag that onTouch checks, and ends the ring's gesture when the ring
     * exists.
     */
    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        AppLog.info("CameraControlActivity", "onScaleEnd");
        zoomScaleState.end();
        if (zoomControl != null) {
            zoomControl.endZoomGesture();
        }
    }

    /**
     * Only acts while the shutter is enabled, no smooth zoom is running and no pinch is in
     * progress; otherwise it returns false. Returns false when a popup was just closed and true
     * when none was.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (isShutterEnabled() && (this.zoomState == 0)
                && !zoomScaleState.scaling) {
            return !dismissPopups();
        } else {
            return false;
        }
    }

    /**
     * With double-back off, this always returns true. With it on, it returns true only for a press
     * within 2000 ms of the previous one: presses at t and t+1500 give true on the second, while
     * t+2500 gives false. The start value keeps the first press from counting.
     */
    @Override
    public boolean onBackPressed2() {
        if (!cameraSettings.isFinishByDoubleBack()) {
            return true;
        } else {
            long current = System.currentTimeMillis();
            long old = lastBackPressTime;
            lastBackPressTime = current;
            if (current - old < 2000) {
                // 連続戻るで終了
                return true;
            }
        }
        return false;
    }

    /**
     * The holder is stored even before the camera is ready, so a later preview start can use it.
     * Size changes go to the subclass only with an open camera, not paused and not finishing.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

        if (holder.getSurface() == null) {
            AppLog.info("CameraControlActivity",
                    "holder.getSurface() == null");
            return;
        }
        AppLog.info("CameraControlActivity", "surfaceChanged. w=" + w + ". h="
                + h);
        surfaceHolder = holder;

        if (camera == null || isPaused
                || isFinishing2()) {
            return;
        }
        onPreviewSizeChanged(holder, format, w, h);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    /**
     * Preview stops with the overlay cleared, and the holder is dropped so nothing draws to a dead
     * surface.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopPreview(true);
        surfaceHolder = null;
    }

    protected abstract boolean canOpenThumbnail();

    /**
     * Null entries are allowed and skipped later. Must run after the indicators, popups and
     * recording views have been found, since it stores whatever the fields hold at that moment.
     */
    protected void createRotatableViews() {
        rotatableViews = new ArrayList<>();
        // Add the rotated widgets to rotatableViews for the UI orientation
        if (zoomControl != null) {
            rotatableViews.add(zoomControl);
        }
        rotatableViews.add(progressPopup);
        rotatableViews.add(flashIndicator);
        rotatableViews.add(whiteBalanceIndicator);
        rotatableViews.add(imageSizeButton);
        rotatableViews.add(cameraPicker);
        rotatableViews.add(cameraModeIndicator);
        rotatableViews.add(thumbnailButton);
        rotatableViews.add(recordingTimeRect);
        rotatableViews.add(gridIndicator);
        rotatableViews.add(remoteModeIndicator);
        rotatableViews.add(spiritLevelView);
        rotatableViews.add(preferenceButton);
        rotatableViews.add(optionListPopup);
        rotatableViews.add(brightnessIndicator);
        rotatableViews.add(zoomValueText);
    }

    protected void initRecordingViews() {
        recordingTimeText = (TextView) findViewById2(R.id.recording_time);
        recordingTimeRect = (RotateLayout) findViewById2(R.id.recording_time_rect);
    }

    protected abstract void onCameraStarted();

    protected abstract boolean isRecordingTime();

    /**
     * Needs preferenceGroup and preferenceButton set beforehand. Binds the picker and four
     * indicators to their preferences; the flash indicator gets only a listener. The picker is
     * hidden with fewer than two cameras, and the stored grid mode (default "1") is applied.
     * controlButtons feeds setControlsEnabled and applyDisplaySize.
     */
    protected void initIndicators() {
        flashIndicator = (IndicatorButton) findViewById2(R.id.onscreen_flash_indicator);
        whiteBalanceIndicator = (IndicatorButton) findViewById2(R.id.onscreen_white_balance_indicator);
        cameraModeIndicator = (IndicatorButton) findViewById2(R.id.onscreen_cameramode_indicator);
        remoteModeIndicator = (IndicatorButton) findViewById2(R.id.remote_mode_indicator);
        imageSizeButton = (ImageSizeSettingButton) findViewById2(R.id.imagesize_setting_button);
        cameraPicker = (CameraPicker) findViewById2(R.id.camera_picker);
        CameraListPreference cameraPref = (CameraListPreference) preferenceGroup.findPreference("pref_camera_id_key");
        cameraPicker.bind(cameraPref, this);
        whiteBalanceIndicator.setPreferece((IconListPreference) preferenceGroup.findPreference("pref_camera_whitebalance_key"));
        cameraModeIndicator.setPreferece((IconListPreference) preferenceGroup.findPreference("pref_camera_mode_key"));
        remoteModeIndicator.setPreferece((IconListPreference) preferenceGroup.findPreference("pref_remote_mode_key"));
        gridIndicator = (IndicatorButton) findViewById2(R.id.onscreen_grid_indicator);
        gridIndicator.setIconOnly(true);
        gridIndicator.setPreferece((IconListPreference) preferenceGroup.findPreference("pref_grid_mode_key"));
        preferenceButton.setOnClickListener(this);
        flashIndicator.setOnSettingChangedListener(this);
        whiteBalanceIndicator.setOnSettingChangedListener(this);
        cameraModeIndicator.setOnSettingChangedListener(this);
        remoteModeIndicator.setOnSettingChangedListener(this);
        gridIndicator.setOnSettingChangedListener(this);

        if (cameraCount < 2) {
            cameraPicker.setVisibility(View.GONE);
        }

        String gridMode = preferenceStore.getString("pref_grid_mode_key", "1");
        setGridType(gridMode);

        controlButtons = new ArrayList<>();
        controlButtons.add(flashIndicator);
        controlButtons.add(whiteBalanceIndicator);
        controlButtons.add(imageSizeButton);
        controlButtons.add(cameraModeIndicator);
        controlButtons.add(remoteModeIndicator);
        controlButtons.add(gridIndicator);
    }

    /**
     * The pinch detector reports to this class. The zoom state reads its pixel range from
     * resources once.
     */
    protected void initSensors() {
        scaleDetector = new ScaleGestureDetector(getAppContext(), this);
        zoomScaleState = new ZoomScaleState(getAppContext());
    }

    /**
     * Asks the user to clear another app's default for voice commands. The package name travels in
     * the arguments, so it survives fragment recreation; onStart dismisses the dialog when it is
     * absent. The button opens that package's application details screen in a new task.
     */
    public static class DefaultAppClearDialogFragment
            extends DialogFragment
            implements DialogInterface.OnClickListener {

        private String packageName;

        private Dialog createDialog() {

            // The builder's show() both creates and displays the dialog, and that dialog is what
            // onCreateDialog returns.
            return new AlertDialog.Builder(getActivity())
                    .setCancelable(true)
                    .setTitle(R.string.defult_app_clear_dialog_title)
                    .setMessage(R.string.defult_app_clear_dialog_message)
                    .setNeutralButton(
                            R.string.defult_app_clear_dialog_button, this)
                    .show();
        }

        private static DefaultAppClearDialogFragment newInstance(String packageName) {
            DefaultAppClearDialogFragment fragment = new DefaultAppClearDialogFragment();
            Bundle arg = new Bundle();
            arg.putString(ARG_APP_PACKAGE, packageName);
            fragment.setArguments(arg);
            return fragment;
        }


        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (packageName != null) {
                Intent intent = new Intent(
                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + packageName));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            packageName = getArguments().getString(ARG_APP_PACKAGE);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return createDialog();
        }

        @Override
        public void onStart() {
            super.onStart();
            if (packageName == null) {
                dismiss();
            }
        }
    }

    /**
     * The button opens the application details screen of one fixed package in a new task, with no
     * argument needed.
     */
    public static class VoiceCommandSettingDialogFragment
            extends DialogFragment
            implements DialogInterface.OnClickListener {

        private Dialog createDialog() {

            return new AlertDialog.Builder(getActivity())
                    .setCancelable(true)
                    .setTitle(R.string.voice_dial_app_setting_dialog_title)
                    .setMessage(R.string.voice_dialog_app_setting_message)
                    .setNeutralButton(
                            R.string.voice_dialog_app_setting_button, this)
                    .show();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:com.android.voicedialer"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return createDialog();
        }
    }

    /**
     * The button fires a voice-command intent carrying the ":no_action" extra. No package is set
     * on it.
     */
    public static class DefaultAppDialogFragment
            extends DialogFragment
            implements DialogInterface.OnClickListener {
        private Dialog createDialog() {

            return new AlertDialog.Builder(getActivity())
                    .setCancelable(true)
                    .setTitle(R.string.defult_app_setting_dialog_title)
                    .setMessage(R.string.defult_app_setting_dialog_message)
                    .setNeutralButton(
                            R.string.defult_app_setting_dialog_button, this)
                    .show();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(
                    Intent.ACTION_VOICE_COMMAND);
            intent.putExtra(":no_action", true);
            startActivity(intent);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return createDialog();
        }
    }

    /**
     * Notice shown the first time headset mode is chosen. The owner is set only through setOwner,
     * so a recreated instance has none and onStart dismisses it. OK clears p7 and calls
     * setRemoteMode("1") again, which now goes past the notice.
     */
    public static class NoticeMessageDialogFragment
            extends DialogFragment
            implements DialogInterface.OnClickListener {

        private CameraControlBase owner;

        private void setOwner(CameraControlBase owner) {
            this.owner = owner;
        }

        @Override
        public void onClick(
                DialogInterface dialog, int which) {
            // 起動時通知設定の保存.
            getActivity()
                    .getSharedPreferences("startup_pref", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("p7", false)
                    .apply();
            owner.setRemoteMode("1");
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setCancelable(false)
                    .setTitle(R.string.headset_control_notice_dialog_title)
                    .setMessage(
                            R.string.headset_control_notice_dialog_message)
                    .setNeutralButton(R.string.dialog_ok, this)
                    .show();
        }

        @Override
        public void onStart() {
            super.onStart();
            if (owner == null) {
                dismiss();
            }
        }
    }

    /**
     * Pinch state in pixels between the zoom_ring_min and zoom_ring_max dimensions. begin maps an
     * index linearly: with min 100, max 600, index 10 of 20, the value is 100 + 500 * 10 / 20 =
     * 350. end only clears the scaling flag.
     */
    private static class ZoomScaleState {

        public ZoomScaleState(Context context) {
            minValue = context.getResources()
                    .getDimensionPixelSize(R.dimen.zoom_ring_min);
            maxValue = context.getResources()
                    .getDimensionPixelSize(R.dimen.zoom_ring_max);
            scaling = false;
        }

        private int scaledValue;
        private int minValue;
        private int maxValue;
        private boolean scaling;

        private void end() {
            scaling = false;
        }

        private void begin(int zoomIndex, int maxIndex) {
            scaling = true;
            scaledValue = minValue + (maxValue - minValue) * zoomIndex
                    / maxIndex;
        }
    }

    /**
     * Message 1 carries the open result code in arg1 and the camera in obj. onCameraReady follows
     * only when onCameraOpened accepts the result.
     */
    public class CameraMessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (onCameraOpened(msg.arg1, (Camera) msg.obj)) {
                        onCameraReady();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fuses the latest accelerometer and magnetic readings into angles. The matrices are reused
     * for every event. azimuth, pitch and roll hold the last published values, with -1 meaning
     * none yet.
     */
    protected final class OrientationSensorListener implements
            SensorEventListener {

        private final float[] rotationMatrix = new float[16];

        private final float[] remappedMatrix = new float[16];

        private final float[] inclinationMatrix = new float[16];
        private float[] gravity = new float[3];
        private float[] geomagnetic = new float[3];

        private SensorManager sensorManager;

        private boolean registered;
        private float[] orientationAngles = new float[3];
        private int azimuth = -1;
        private int pitch = -1;
        private int roll = -1;

        public OrientationSensorListener(Context context) {
            sensorManager = (SensorManager) context
                    .getSystemService(Context.SENSOR_SERVICE);
        }

        /**
         * Quadrant bearing text: 45 gives "N45E", 120 gives "S60E", 200 gives "S20W", and 300
         * gives "N60W". 270 falls into the last branch as "N90W".
         */
        private String formatDegrees(int degrees) {
            if (degrees <= 90) {
                return String.format("N%2dE", degrees);
            } else if (degrees <= 180) {
                return String.format("S%2dE", 180 - degrees);
            } else if (degrees < 270) {
                return String.format("S%2dW", degrees - 180);
            } else {
                return String.format("N%2dW", 360 - degrees);
            }
        }

        /**
         * Adding 11 before dividing by 22.5 centers each label on its point. 350 becomes 361 % 360
         * = 1, index 0, "N"; 100 becomes 111 / 22.5 = 4.9, index 4, "E". Inputs 0 to 359 always
         * give indices 0 to 15.
         */
        private String compassDirection(int degrees) {
            int index = (int) Math.floor((degrees + 11.0f) % 360 / 22.5f);
            return COMPASS_DIRECTIONS[index];
        }

        /**
         * Registers for both sensors once. Repeated calls do nothing until unregister clears the
         * flag.
         */
        public void register() {
            if (!registered) {
                sensorManager
                        .registerListener(this, sensorManager
                                        .getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                                SensorManager.SENSOR_DELAY_NORMAL);
                sensorManager
                        .registerListener(this, sensorManager
                                        .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                                SensorManager.SENSOR_DELAY_NORMAL);
                registered = true;
            }
        }

        /**
         * Compass type "0" leaves the text unchanged. A negative roll shows "---". For a front
         * camera the value is turned 180 degrees, so 30 becomes 210. Types "1", "2" and "3" show a
         * padded number, a quadrant bearing or a compass point.
         */
        public void updateDirectionText(int roll) {
            String directionMode = CameraControlBase.this.cameraSettings.getCompassType();
            if ("0".equals(directionMode)) {
                return;
            }
            if (roll < 0) {
                CameraControlBase.this.directionView.setText("---");
            } else {
                if (CameraControlBase.this.frontFacing) {
                    roll = (roll + 180) % 360;
                }
                if ("1".equals(directionMode)) {
                    CameraControlBase.this.directionView
                            .setText(String.format(
                                    "%3d", roll));
                } else if ("2".equals(directionMode)) {
                    CameraControlBase.this.directionView
                            .setText(formatDegrees(roll));
                } else if ("3".equals(directionMode)) {
                    CameraControlBase.this.directionView
                            .setText(compassDirection(roll));
                }
            }
        }

        /**
         * The heading is rounded against its previous value, then the display rotation is added.
         * Views are rotated only when that sum changes. The spirit level is fed only while it is
         * enabled, and the angle only when azimuth is known.
         */
        public void onOrientationChanged(int azimuth, int pitch) {
            if (azimuth != -1) {
                CameraControlBase.this.compassHeading = TimeFormatter
                        .roundOrientation(azimuth,
                                CameraControlBase.this.compassHeading);

                int orientation = CameraControlBase.this.compassHeading
                        + TimeFormatter.getDisplayRotation(getActivity2());
                if (CameraControlBase.this.orientationDegrees != orientation) {
                    CameraControlBase.this.orientationDegrees = orientation;
                    CameraControlBase.this
                            .setOrientationForViews(CameraControlBase.this.orientationDegrees);
                }
            }
            if (CameraControlBase.this.spiritLevelView != null
                    && CameraControlBase.this.spiritLevelView.isEnabled()) {
                if (azimuth != -1) {
                    CameraControlBase.this.spiritLevelView
                            .setAngle(azimuth);
                }
                CameraControlBase.this.spiritLevelView
                        .setSlant(pitch);
                CameraControlBase.this.spiritLevelView.invalidate();
            }
        }

        /**
         * Safe to call repeatedly: only a registered listener is removed.
         */
        public void unregister() {
            if (registered) {
                sensorManager.unregisterListener(this);
                registered = false;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {

            // The upright test below uses gravity, so a magnetic event reuses the last one.
            float[] v = event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD ? gravity : event.values;
            int tempAzimuth = azimuth;
            int tempPitch = pitch;
            int tempRoll = roll;

            // Gravity components for the upright test, with the sign flipped to point down.
            float gx = -v[0];
            float gy = -v[1];
            float gz = -v[2];

            float gxy = gx * gx + gy * gy;
            int eventType = event.sensor.getType();

            switch (eventType) {
                case Sensor.TYPE_ACCELEROMETER:
                    gravity = event.values
                            .clone();
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    geomagnetic = event.values
                            .clone();
                    break;
                default:
                    break;
            }

            // Angles are computed only once both vectors exist. The matrix is remapped with the X
            // and Z axes for a device held upright.
            if (gravity != null && geomagnetic != null) {
                SensorManager.getRotationMatrix(rotationMatrix,
                        inclinationMatrix, gravity, geomagnetic);
                SensorManager.remapCoordinateSystem(rotationMatrix,
                        SensorManager.AXIS_X, SensorManager.AXIS_Z,
                        remappedMatrix);
                SensorManager.getOrientation(remappedMatrix, orientationAngles);
                // 4 * (gx^2 + gy^2) >= gz^2 holds when the device is tilted at least about 26.6
                // degrees from lying flat, since the sideways share must be at least half the
                // vertical one. Below that, azimuth and roll keep their previous values.
                boolean upright = (4 * gxy) >= (gz * gz);
                if (upright) {
                    // The third orientation angle becomes tempAzimuth and the first becomes
                    // tempRoll, each rounded and normalized to 0 to 359, so -30 becomes 330.
                    tempAzimuth = (Math.round(
                            (float) Math.toDegrees(orientationAngles[2])) + 360) % 360;
                    tempRoll = (Math.round(
                            (float) Math.toDegrees(orientationAngles[0])) + 360) % 360;
                }
                tempPitch = (Math.round(
                        (float) Math.toDegrees(orientationAngles[1])) + 360) % 360;
            }

            // Azimuth and pitch are published only on accelerometer events, while roll can change
            // on either sensor.
            if (eventType == Sensor.TYPE_ACCELEROMETER) {
                if (tempAzimuth != azimuth || tempPitch != pitch) {
                    azimuth = tempAzimuth;
                    pitch = tempPitch;
                    onOrientationChanged(tempAzimuth, tempPitch);
                }
            }

            if (tempRoll != roll) {
                // Uses the stored pitch. Pitch 10 gives |90 - 100| = 10 and keeps the roll; pitch
                // 90 gives |90 - 180| = 90, which is over 70, so the roll becomes -1 and shows as
                // "---".
                if (Math.abs(90 - (pitch + 90) % 360) > 70) {
                    tempRoll = -1;
                }
                roll = tempRoll;
                updateDirectionText(tempRoll);
            }
        }
    }

    /**
     * One SoundPool stream on the ring stream, with three clips loaded when the player is built.
     * After release, or at volume 0, playSound does nothing. From JELLY_BEAN on the shutter uses
     * the system FOCUS_COMPLETE sound; before that it uses the pipi clip.
     */
    public class ShutterSoundPlayer {
        SoundPool soundPool = new SoundPool(1, AudioManager.STREAM_RING, 0);
        int pironId;
        int muteId;
        int pipiId;
        float volume;
        MediaActionSound mediaSound;

        protected ShutterSoundPlayer(Context context, float volume) {
            pironId = soundPool.load(context, R.raw.piron, 1);
            muteId = soundPool.load(context, R.raw.mute, 1);
            pipiId = soundPool.load(context, R.raw.pipi, 1);
            this.volume = volume;
        }

        private void playSound(int soundId) {
            if (soundPool != null && volume > 0.0f) {
                soundPool.play(soundId, volume, volume, 0, 0, 1.0f);
            }
        }

        private void playPipi() {
            playSound(pipiId);
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        private void playMediaActionSound() {
            if (mediaSound == null) {
                mediaSound = new MediaActionSound();
            }
            mediaSound.play(MediaActionSound.FOCUS_COMPLETE);
        }

        protected void release() {
            if (soundPool != null) {
                soundPool.release();
            }
            soundPool = null;
            if (mediaSound != null) {
                mediaSound.release();
                mediaSound = null;
            }
        }

        protected void playPiron() {
            playSound(pironId);
        }

        protected void playMute() {
            playSound(muteId);
        }

        protected void playShutter() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                playMediaActionSound();
            } else {
                playPipi();
            }
        }

    }

    /**
     * Screen-on messages drop the keep-screen-on flag. Orientation messages re-read the display
     * rotation and update the preview only when it changed, then re-post every 100 ms until 5000
     * ms after startUptime. A camera opened 1200 ms after resume therefore gets about 38 more
     * checks.
     */
    private final class CameraStateHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CLEAR_SCREEN_ON:
                    getWindow().clearFlags(
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
                case MSG_CHECK_ORIENTATION:
                    if (TimeFormatter.getDisplayRotation(getActivity2()) != displayOrientation) {
                        updateDisplayOrientation();
                    }
                    if (SystemClock.uptimeMillis() - startUptime
                            < UPDATE_ORIENTATION_RETRY_DURATION) {
                        cameraHandler.sendEmptyMessageDelayed(
                                MSG_CHECK_ORIENTATION, ORIENTATION_CHECK_DELAY);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Stores the adjusted index but gives the raw value to the ring and the parameters. When a
     * smooth zoom stops while zoomState is non-zero, it starts another toward pendingZoom if a
     * different target is set; otherwise it marks zoom idle.
     */
    private final class ZoomChangeHandler
            implements Camera.OnZoomChangeListener {
        @Override
        public void onZoomChange(int value, boolean stopped, Camera camera2) {
            zoomIndex = adjustZoomForPictureSize(value);
            AppLog.info("CameraControlActivity",
                    "Zoom changed: value=" + value + ". stopped=" + stopped);
            zoomControl.setZoomIndex(value);
            cameraParameters.setZoom(value);

            if (stopped && zoomState != 0) {
                if (pendingZoom != -1 && value != pendingZoom) {
                    camera.startSmoothZoom(pendingZoom);
                    zoomState = 1;
                } else {
                    zoomState = 0;
                }
            }
        }
    }

    /**
     * Forwards ring movements to showZoomValue, which shows the ratio and lets the subclass apply
     * the zoom.
     */
    private class ZoomRingListener implements ZoomControl.OnZoomChangeListener {
        @Override
        public void onZoomChanged(int value, int ratio) {
            showZoomValue(value, ratio);
        }
    }
}
