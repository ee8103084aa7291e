/*
 * Previews the clips held in the shared clip list, either playing them one after another in a
 * VideoView or, for stopmotion, flipping through their last-frame thumbnails on a timer. A
 * horizontal frame list and a slide controller move the current clip index, and that index drives
 * the time label, the loaded video and the drawn still. Thumbnails are prepared in a background
 * task on the first resume, and the adapter it creates marks that loading is finished. Delete,
 * commit and back each open a dialog fragment that calls back into the activity or stores the
 * chosen resume index in the shared list before finishing. Committing runs a background task that
 * merges, stretches or copies the clips, registers the output with the media store and clears
 * temporary data.
 */
package com.dalsatro.remotecamera.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.dalsatro.remotecamera.CameraApp;
import com.dalsatro.remotecamera.CameraApp.FrameCache;
import com.dalsatro.remotecamera.CameraPreferenceActivity.CameraSettings;
import com.dalsatro.remotecamera.R;
import com.dalsatro.remotecamera.camera.CameraActivityBase.AdBannerController;
import com.dalsatro.remotecamera.camera.CameraActivityBase.PayState;
import com.dalsatro.remotecamera.camera.VideoCamera.VideoClip;
import com.dalsatro.remotecamera.camera.VideoCamera.VideoClipList;
import com.dalsatro.remotecamera.camera.setting.SettingPreferences;
import com.dalsatro.remotecamera.camera.ui.HorizontalListView;
import com.dalsatro.remotecamera.camera.ui.SlideControllerView;
import com.dalsatro.remotecamera.camera.ui.SlideControllerView.SlideControllerListener;
import com.dalsatro.remotecamera.camera.ui.StopmotionSettingButton;
import com.dalsatro.remotecamera.camera.ui.StopmotionSettingPopup;
import com.dalsatro.remotecamera.b.AppLog;
import com.dalsatro.remotecamera.b.ToastHelper;

import java.io.File;

/**
 * Displays the recorded video in a player view. For stopmotion,
 * shows frame slider, play button, and delete/commit actions.
 */
public class VideoPreviewActivity extends Activity implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, SlideControllerListener, View.OnClickListener,
        StopmotionSettingPopup.ValueListener {

    private static final String TAG = "VideoPreviewActivity";

    /**
     * Values of the "video_type" intent extra. Normal clips are played as video; stopmotion clips
     * are shown as still thumbnails in sampleView.
     */
    private static final int VIDEO_TYPE_NORMAL = 1;
    private static final int VIDEO_TYPE_STOPMOTION = 2;

    private VideoView videoView;
    private PreviewMediaController mediaController;
    private ImageView sampleView;
    private SlideControllerView slideController;
    private HorizontalListView frameListView;
    private ImageButton deleteButton;
    private ImageButton playButton;
    private ImageButton commitButton;
    private StopmotionSettingButton stopmotionSettingButton;
    private TextView recordingTimeView;
    private FrameAdapter frameAdapter;
    private ConfirmRemoveDialogFragment deleteDialog;
    private SelectIndexDialogFragment selectDialog;
    private ConfirmCommitDialogFragment commitDialog;

    private AdBannerController adController;
    private CameraSettings preferences;

    /**
     * Shared list taken from CameraApp. It is swapped for the parcelled copy when instance state
     * is restored.
     */
    private VideoClipList frameList;
    private FrameCache frameCache;

    private int videoType;

    /**
     * Set true only while SaveMergeTask's background work is running.
     */
    private boolean merging;
    /**
     * Tracks a pause made by tapping the video, so the next tap resumes it with start() instead of
     * restarting the clip.
     */
    private boolean videoPaused;

    /**
     * True while play-all (normal) or the frame animation (stopmotion) is running. PlaybackHandler
     * and onCompletion check it before advancing.
     */
    private boolean playing;
    /**
     * Zero-based clip index shown now. seekToIndex keeps it within 0 and the adapter count minus
     * the visible item count.
     */
    private int currentIndex = 0;
    private int videoOrientation;
    /**
     * Cached total length in milliseconds from computeTotalLength. It is refreshed after loading,
     * resume, deletion and a stretch change.
     */
    private int totalLength;

    /**
     * Set once a drag has moved at least one clip, so that releasing the handle does not step an
     * extra clip.
     */
    private boolean dragging;
    /**
     * Running sum of slide steps in one direction. Reaching 6 in either direction moves the index.
     */
    private int slideAccumulator;

    /**
     * Number of blank adapter rows before and after the clips, half the visible item count, so the
     * first and last clips can sit in the middle of the list.
     */
    private int listPadding = 0;

    private static final int MSG_ANIMATION = 1;
    private static final int FPS_DEFAULT = 30;

    /**
     * Set after loading for normal video. onWindowFocusChanged then loads the first clip once and
     * clears it.
     */
    private boolean pendingInitialPlay;

    /**
     * stretch divides the stopmotion fps; frameDelayMs is the resulting time per shown frame.
     */
    private int stretch, frameDelayMs;
    private int stopmotionFps;

    private PlaybackHandler playbackHandler;

    private int visibleItemCount;

    /**
     * Read from the configuration in onCreate. It decides whether slide deltas are taken from the
     * Y or the X axis.
     */
    private boolean landscape;

    /**
     * Bundle keys for the clip list and the index, so both survive recreation.
     */
    private static final String KEY_PAUSED_LIST = "paused_video_list";
    private static final String KEY_CURRENT_INDEX = "current_index";

    /** Called with the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Orientation is read from resources, so it reflects the configuration the activity is
        // being created in.
        Configuration configuration = getResources().getConfiguration();
        landscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.video_preview_layout);

        Intent intent = getIntent();
        // Extras come from the launching intent. Missing values fall back to orientation 0, normal
        // type, stretch 1 and 30 fps.
        videoOrientation = intent.getIntExtra("video_orientation", 0);
        videoType = intent.getIntExtra("video_type",
                VIDEO_TYPE_NORMAL);
        stretch = intent.getIntExtra("stopmotion_stretch", 1);
        stopmotionFps = intent.getIntExtra("stopmotion_fps", FPS_DEFAULT);

        AppLog.info(TAG, "VideoPreviewActivity onCreate() orientaion:" + videoOrientation);

        preferences = CameraSettings.load(getApplicationContext());
        frameList = CameraApp.getVideoClipList();

        frameListView = (HorizontalListView) findViewById(R.id.frame_listview);
        frameListView.setDuration(100);

        // The padding depends on how many items the list shows, so it has to be computed before
        // any adapter is made.
        visibleItemCount = frameListView.getShowListItemCount();
        computeListPadding();

        slideController = (SlideControllerView) findViewById(R.id.slideController);
        Resources resources = getResources();
        Bitmap bitmap = BitmapFactory.decodeResource(resources,
                R.drawable.slider_controller_handle);
        slideController.setHandleImage(bitmap);
        // Drag callbacks arrive through a new Handler on this thread and go to onHandlePressed,
        // onHandleHeld and onHandleReleased. The 12 passed here is the delta that handleSlideDelta
        // treats as a fast drag.
        slideController.setListener(new Handler(), this);
        slideController.setDragRange(12f, 75L);

        videoView = (VideoView) findViewById(R.id.videoView);
        videoView.setClickable(true);
        videoView.setOnClickListener(this);
        // Completion and prepared callbacks drive play-all: onPrepared starts each clip and
        // onCompletion loads the next one.
        videoView.setOnCompletionListener(this);
        videoView.setOnPreparedListener(this);

        mediaController = new PreviewMediaController(VideoPreviewActivity.this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);

        sampleView = (ImageView) findViewById(R.id.sampleView);

        recordingTimeView = (TextView) findViewById(R.id.recording_time);
        recordingTimeView.setVisibility(View.VISIBLE);

        deleteButton = (ImageButton) findViewById(R.id.deleteButton);
        playButton = (ImageButton) findViewById(R.id.playButton);
        commitButton = (ImageButton) findViewById(R.id.commitButton);
        stopmotionSettingButton = (StopmotionSettingButton) findViewById(R.id.stopmotion_setting_button);

        // The stretch setting only applies to stopmotion, so its button is hidden for normal
        // video.
        if (videoType == VIDEO_TYPE_NORMAL) {
            stopmotionSettingButton.setVisibility(ImageButton.INVISIBLE);
        }

        deleteButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        commitButton.setOnClickListener(this);
        stopmotionSettingButton.setOnClickListener(this);

        // No banner controller is built when the activity is already finishing. Every later ad
        // call checks for null.
        if (!isFinishing()) {
            adController = new AdBannerController(this, CameraActivityBase.bannerOffset1,
                    CameraActivityBase.bannerOffset2, CameraActivityBase.bannerOffset3);
        }

        videoPaused = false;
        playing = false;

        frameCache = CameraApp.getFrameCache();
        playbackHandler = new PlaybackHandler();

        // Needs stretch and stopmotionFps from the intent, which were read above.
        updateFrameDelay();

        // The list's clip index is treated as one past the clip to show. For example, a stored
        // index of 4 opens on clip 3, and an index of 0 is clamped to clip 0.
        currentIndex = frameList.getClipIndex() - 1;
        if (currentIndex < 0)
            currentIndex = 0;
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (adController != null) {
            adController.pause();
        }
    }

    /** Called with the activity is destroyed. */
    @Override
    protected void onDestroy() {

        if (adController != null) {
            adController.destroy();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the stopmotion timer so no frame advances while the activity is paused. The flag
        // is cleared too, so the handler ignores any message that was already queued.
        playing = false;
        playbackHandler.removeMessages(MSG_ANIMATION);
    }

    @Override
    protected void onResume() {

        super.onResume();

        // A null adapter means PreviewLoadTask has never finished, because only its onFramesLoaded
        // creates the adapter. Later resumes just reload the current clip or redraw the still.
        if (frameAdapter == null) {
            // first resume
            new PreviewLoadTask()
                    .execute(MergeMode.MODE_ONLY);
        } else {
            if (videoType == VIDEO_TYPE_NORMAL) {
                startVideoPlayback(false);
            } else {
                showGhostImage();
            }
            totalLength = computeTotalLength();
            updateTimeText();
        }

        if (adController != null) {
            adController.resume();
            // Shows or hides the banner according to the current pay state each time the activity
            // resumes.
            onPayStateChanged(CameraApp.getPayState(getApplicationContext()));
        }

        // Rebinds the stretch popup to the frame layout with the current fps and stretch. Its
        // confirmed value comes back through onValueConfirmed.
        stopmotionSettingButton.configure(
                (ViewGroup) findViewById(R.id.frame_layout), stopmotionFps, stretch,
                this);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The list is stored as a Parcelable, so the restored list is a new object and not the one
        // CameraApp held before.
        savedInstanceState.putParcelable(KEY_PAUSED_LIST, frameList);
        savedInstanceState.putInt(KEY_CURRENT_INDEX, currentIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        frameList = savedInstanceState.getParcelable(KEY_PAUSED_LIST);
        currentIndex = savedInstanceState.getInt(KEY_CURRENT_INDEX);
        // Republished so the dialogs, which read CameraApp.getVideoClipList(), see the restored
        // list.
        CameraApp.setVideoClipList(frameList);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);

        // While nothing is playing, regaining focus, for example after a dialog closes, scrolls
        // the list back to the current clip.
        if (hasFocus && !playing) {

            frameListView.setSelection(currentIndex);
            // The first normal clip is loaded only after loading has finished and the window has
            // focus. Clearing the flag stops later focus changes from reloading it.
            if (pendingInitialPlay && videoType == VIDEO_TYPE_NORMAL) {
                startVideoPlayback(false);
                pendingInitialPlay = false;
            }
        }
    }

    /**
     * Uses the Y delta in landscape and the X delta in portrait. The returned 0 is not read by the
     * callers.
     */
    private int slideToMove(SlideControllerView sc, float posX, float posY) {

        if (landscape) {
            handleSlideDelta(posY);
        } else {
            handleSlideDelta(posX);
        }

        return 0;
    }

    /**
     * Turns one drag delta into index steps of about one per 5 pixels, rounded away from zero, so
     * any nonzero delta counts. For example, a delta of 7 gives ceil(1.4) = 2, and three such
     * calls reach 6 and move one clip. A delta of -3 gives floor(-0.6) = -1.
     */
    private void handleSlideDelta(float posDelta) {

        int duration = 100;
        int slideIndexStep = 0;
        
        // A negative product means the drag changed direction, so steps gathered the other way are
        // dropped.
        if (slideAccumulator * posDelta < 0) {
            slideAccumulator = 0;
        }

        if (posDelta > 0) {
            slideIndexStep = (int) Math.ceil(posDelta / 5);
        } else {
            slideIndexStep = (int) Math.floor(posDelta / 5);
        }

        // A delta of exactly ±12 counts as a fast drag. For example, 12 gives ceil(2.4) = 3,
        // doubled to 6, so a single call moves one clip with a 50 ms scroll.
        if (Math.abs(posDelta) == 12) {
            duration = 50;
            slideIndexStep += slideIndexStep;
        }

        slideAccumulator += slideIndexStep;

        if (Math.abs(slideAccumulator) >= 6) {
            dragging = true;
            // Integer division moves one clip per full 6 and the remainder is discarded. A sum of
            // 8 moves one clip and then resets to 0.
            seekToIndex(currentIndex + (slideAccumulator / 6), duration);
            slideAccumulator = 0;
        }
    }

    private void saveFrameSetting(int frame) {

        // Stores the stretch value under "pref_stopmotion_frame". commit() writes it
        // synchronously.
        SettingPreferences.getPreferences(this).edit().putInt("pref_stopmotion_frame", frame)
                .commit();
    }

    /**
     * Clamps the index, scrolls the list with the given animation duration, redraws the stopmotion
     * still and refreshes the time text.
     */
    private void seekToIndex(int seekIndex, int duration) {

        currentIndex = seekIndex;
        if (currentIndex < 0) {
            currentIndex = 0;
        } else if (currentIndex >= frameAdapter.getCount() - visibleItemCount) {
            currentIndex = frameAdapter.getCount() - visibleItemCount;
        }

        AppLog.info(TAG, "changeIndex:" + seekIndex + " mCurrentIndex:" + currentIndex);

        frameListView.setDuration(duration);
        frameListView.setSelection(currentIndex);

        if (videoType == VIDEO_TYPE_STOPMOTION) {
            showGhostImage();
        }
        updateTimeText();
    }

    /**
     * Places the bitmap so it is centered, scaled and rotated inside the view. It chooses between
     * the height and width scales, taking whichever is closer to 1.
     */
    private void drawFittedBitmap(final ImageView sampleView, final Bitmap bitmap,
            final int frameDreg, final boolean flip) {

        Matrix mat = sampleView.getImageMatrix();

        int bmpW = bitmap.getWidth();
        int bmpH = bitmap.getHeight();
        Rect rect = new Rect();
        sampleView.getDrawingRect(rect);

        int imgW = bmpW;
        int imgH = bmpH;
        // For 90 or 270 degrees, width and height are swapped, so the scale is computed against
        // the rotated size.
        if (videoOrientation % 180 != 0) {
            imgW = bmpH;
            imgH = bmpW;
        }

        float scaleH = (float) rect.height() / imgH;
        float scaleW = (float) rect.width() / imgW;
        float scale = scaleH;

        // Example: a 1000x600 view, a 640x480 bitmap and orientation 90 give imgW 480 and imgH
        // 640. scaleH is 600/640 = 0.9375 and scaleW is 1000/480 ≈ 2.08. Height is closer to 1, so
        // 0.9375 is used.
        if (Math.abs(1 - scaleH) > Math.abs(1 - scaleW)) {
            scale = scaleW;
        }

        // First the bitmap is centered by translation, for example dx = (1000-640)/2 = 180. Scale
        // and rotation then pivot on the view center.
        int dx = (rect.width() - bmpW) / 2;
        int dy = (rect.height() - bmpH) / 2;
        int px = rect.width() / 2;
        int py = rect.height() / 2;
        int degrees = frameDreg;

        // Flipping mirrors horizontally with a negative x scale and rotates the opposite way.
        if (flip) {
            mat.setTranslate(dx, dy);
            mat.postScale(-scale, scale, px, py);
            mat.postRotate(-degrees, px, py);

        } else {
            mat.setTranslate(dx, dy);
            mat.postScale(scale, scale, px, py);
            mat.postRotate(degrees, px, py);
        }

        sampleView.setImageBitmap(bitmap);
        sampleView.setImageMatrix(mat);
    }

    private void onPayStateChanged(PayState payState) {

        if (adController == null)
            return;

        // Unpaid or unsupported states show the banner unless the app-wide adsHidden flag is set.
        // Paid hides it, and any other state leaves it unchanged.
        switch (payState) {
            case PAYSTATE_NONE:
            case PAYSTATE_YET:
            case PAYSTATE_NOT_SUPPORT:
                adController.show();
                if (CameraApp.getInstance().adsHidden) {
                    adController.hide();
                }
                break;
            case PAYSTATE_DONE:
                adController.hide();
                break;
            default:
                break;
        }

    }

    @Override
    public void onClick(View view) {

        // Tapping the video resumes after a user pause, pauses a clip that is playing, or
        // otherwise calls start().
        if (view == videoView) {
            if (videoPaused) {
                videoPaused = false;
                videoView.start();
            } else {
                if (videoView.isPlaying() && videoView.canPause()) {
                    videoPaused = true;
                    videoView.pause();
                } else {
                    startPlayback();
                }
            }
        } else if (view == deleteButton) {
            // Stops the frame timer and playback before the confirmation opens. The clip is only
            // removed if the user confirms.
            if (playing) {
                playbackHandler.removeMessages(MSG_ANIMATION);
                playing = false;
            }
            stopPlayback();
            showRemoveDialog();
        } else if (view == stopmotionSettingButton) {
            onSettingButtonClick();
        } else if (view == playButton) {
            if (videoType == VIDEO_TYPE_NORMAL) {
                togglePlayMode();
            } else {
                toggleAnimation();
            }
        } else if (view == commitButton) {
            if (playing) {
                playing = false;
            }
            stopPlayback();
            showCommitDialog();
        }

        // Runs after every click, so the play button icon always matches the playing flag,
        // whichever control was pressed.
        if (playing) {
            playButton.setImageResource(R.drawable.btn_ic_play_all);
        } else {
            playButton.setImageResource(R.drawable.btn_ic_play);
        }
    }

    @Override
    public void onBackPressed() {

        // Back stops any playback and asks where recording should continue. The selection dialog
        // then finishes the activity.
        if (playing) {
            stopPlayback();
            playbackHandler.removeMessages(MSG_ANIMATION);
            playing = false;
        }
        showSelectDialog();
    }

    /**
     * Maps list positions to clips with listPadding blank rows at each end. getView shows an empty
     * image for any position whose item is null.
     */
    public class FrameAdapter extends BaseAdapter {

        private FrameViewHolder holder;
        private LayoutInflater inflater;

        public FrameAdapter(Context c) {
            inflater = LayoutInflater.from(c);
        }

        /**
         * Adds the padding back before getItem subtracts it, so getClip(i) returns clip i. With a
         * padding of 2, positions 0 and 1 are blank and position 2 is clip 0.
         */
        public VideoClip getClip(int index) {
            return (VideoClip) getItem(listPadding + index);
        }

        public int getCount() {

            int frameListCount = frameList.getClipCount();
            return frameListCount + listPadding * 2;
        }

        public Object getItem(int position) {
            final int index = position - listPadding;
            return frameList.getClipAt(index);
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {

                holder = new FrameViewHolder();

                convertView = inflater.inflate(R.layout.frame_list_item, null);
                holder = new FrameViewHolder();
                holder.imageView = (ImageView) convertView.findViewById(R.id.frame_item);

                convertView.setTag(holder);

            } else {

                holder = (FrameViewHolder) convertView.getTag();
            }

            // Normal video takes its thumbnail from the shared frame cache by path. Stopmotion
            // uses the thumbnail decoded on the clip and rotates the view to the video
            // orientation.
            VideoClip clip = (VideoClip) getItem(position);
            if (clip != null) {
                if (videoType == VIDEO_TYPE_NORMAL) {
                    Bitmap thumbnail = frameCache.get(clip.path);
                    holder.imageView.setImageBitmap(thumbnail);
                } else {
                    holder.imageView.setRotation(videoOrientation);
                    Bitmap thumbnail = clip.thumbnail;
                    holder.imageView.setImageBitmap(thumbnail);
                }
            } else {
                holder.imageView.setImageBitmap(null);
            }

            return convertView;
        }

        private class FrameViewHolder {
            ImageView imageView;
        }
    }

    /**
     * Confirms deleting the clip at the activity's current index. Both buttons dismiss the dialog,
     * and only the positive one deletes.
     */
    public static class ConfirmRemoveDialogFragment extends DialogFragment implements
            DialogInterface.OnClickListener {

        public void onClick(DialogInterface dialogIf, int which) {

            VideoPreviewActivity activity = (VideoPreviewActivity) getActivity();

            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    activity.deleteCurrentFrame();
                    break;
                default:
                    break;
            }
            dialogIf.dismiss();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton(R.string.confirm_delete_pausedvideo_dialog_delete, this);
            builder.setNegativeButton(R.string.confirm_delete_pausedvideo_dialog_cancel, this);
            builder.setMessage(R.string.confirm_deletecurrent_pausedvideo_dialog_message);
            AlertDialog rDialog = builder.create();

            return rDialog;
        }
    }

    /**
     * Stores where recording should continue in the shared clip list, then finishes the activity.
     * Next stores currentIndex + 1, last stores the clip count, and previous stores currentIndex.
     * Any button finishes the activity.
     */
    public static class SelectIndexDialogFragment extends DialogFragment implements
            DialogInterface.OnClickListener {

        public void onClick(DialogInterface dialogIf, int which) {
            VideoPreviewActivity activity = (VideoPreviewActivity) getActivity();
            // The list is read from CameraApp rather than from the activity field. This is why
            // onRestoreInstanceState republishes the restored list.
            VideoClipList frameList = CameraApp.getVideoClipList();

            switch (which) {
                case AlertDialog.BUTTON_POSITIVE:
                    frameList.setClipIndex(activity.currentIndex + 1);
                    break;
                case AlertDialog.BUTTON_NEGATIVE:
                    frameList.setClipIndex(frameList.getClipCount());
                    break;
                case AlertDialog.BUTTON_NEUTRAL:
                    frameList.setClipIndex(activity.currentIndex);
                    break;
                default:
                    break;
            }

            dialogIf.dismiss();
            activity.finish();
        }

        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton(R.string.select_index_dialog_next, this);
            builder.setNegativeButton(R.string.select_index_dialog_last, this);
            builder.setNeutralButton(R.string.select_index_dialog_prev, this);
            builder.setMessage(R.string.select_index_dialog_message);

            return builder.create();
        }
    }

    /**
     * The positive button starts commitVideo. Cancel only dismisses the dialog.
     */
    public static class ConfirmCommitDialogFragment extends DialogFragment implements
            DialogInterface.OnClickListener {

        public void onClick(DialogInterface dialogIf, int which) {

            VideoPreviewActivity activity = (VideoPreviewActivity) getActivity();

            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    activity.commitVideo();
                    break;
                default:
                    break;
            }

            dialogIf.dismiss();
        }

        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton(R.string.confirm_commit_pausedvideo_dialog_save, this);
            builder.setNegativeButton(R.string.confirm_delete_pausedvideo_dialog_cancel, this);
            builder.setMessage(R.string.confirm_commit_pausedvideo_dialog_message);
            AlertDialog rDialog = builder.create();

            return rDialog;
        }
    }

    /**
     * setVideoPath triggers this callback for every clip loaded, so loading a path is enough to
     * start it. The controller then shows for timeoutMillis.
     */
    public void onPrepared(MediaPlayer mp) {

        AppLog.info(TAG, "onPrepared ");
        videoView.start();
        mediaController.show();
    }

    /**
     * While play-all is on, each finished clip moves the index forward (wrapping to 0 after the
     * last clip) and loads the next path. onPrepared starts it, so clips chain until playing is
     * cleared.
     */
    public void onCompletion(MediaPlayer mp) {

        AppLog.info(TAG, "onCompletion");
        if (playing) {
            advanceFrame();
            updateTimeText();
            startVideoPlayback(true);
        }
    }

    /**
     * Prepares thumbnails off the main thread behind a dialog that cannot be cancelled, then
     * builds the adapter on the main thread.
     */
    private class PreviewLoadTask extends AsyncTask<Integer, Void, Integer> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {

            progressDialog = new ProgressDialog(VideoPreviewActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.progress_ready_preview));

            // show() is wrapped so that a failure to show the dialog does not stop the load.
            try {
                progressDialog.show();
            } catch (Exception ex) {
                // ignore
            }
        }

        @Override
        protected Integer doInBackground(Integer... mode) {
            return loadFrames(mode);
        }

        protected Integer loadFrames(Integer... mode) {

            // Normal video asks the frame cache for each clip path and discards the result.
            // Stopmotion decodes any missing or recycled clip thumbnails.
            if (videoType == VIDEO_TYPE_NORMAL) {
                releaseThumbnails();
            } else {
                decodeRotatedFrames();
            }

            return Integer.valueOf(0);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onFramesLoaded(result);
        }

        protected void onFramesLoaded(Integer result) {
            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    // ignore
                }
            }

            // Creating the adapter here marks the first load as done for onResume.
            frameAdapter = new FrameAdapter(VideoPreviewActivity.this);
            frameListView.setAdapter(frameAdapter);

            if (videoType == VIDEO_TYPE_NORMAL) {
                pendingInitialPlay = true;
            } else {
                showGhostImage();
            }

            totalLength = computeTotalLength();
            updateTimeText();
        }
    }

    private void releaseThumbnails() {

        for (VideoClip videoClip : frameList.getClips()) {
            if (videoClip != null) {
                frameCache.get(videoClip.path);
            }
        }
    }

    private void decodeRotatedFrames() {

        for (VideoClip clip : frameList.getClips()) {
            if (clip != null) {
                if (clip.thumbnail == null || clip.thumbnail.isRecycled()) {
                    // Each thumbnail is decoded with a rotation of minus the video orientation.
                    int delta = -videoOrientation;
                    clip.thumbnail = VideoFileUtils.readLastFrame(clip.path, 0.5f, delta,
                            false);
                }
            }
        }
    }

    /**
     * Runs the chosen save mode in the background, then reports the result code with a toast. On
     * success it clears the temporary data and closes the preview.
     */
    private class SaveMergeTask extends AsyncTask<Integer, Void, Integer> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {

            progressDialog = new ProgressDialog(VideoPreviewActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.progress_merging_video));

            try {
                progressDialog.show();
            } catch (Exception ex) {
                // ignore
            }
        }

        @Override
        protected Integer doInBackground(Integer... modes) {
            return runMergeMode(modes);
        }

        @Override
        protected void onPostExecute(Integer result) {
            showMergeResult(result);
        }

        protected Integer runMergeMode(Integer... mode) {

            int result;
            merging = true;

            // Commit merges the clips and stretch re-times them into one file. Any other mode,
            // including MODE_ONLY, saves each clip as its own file.
            if (mode[0] == MergeMode.MODE_COMMIT) {
                result = mergeFrames(false);
            } else if (mode[0] == MergeMode.MODE_STRETCH) {
                result = mergeFrames(true);
            } else {
                result = mergeAllFrames();
            }

            merging = false;
            return result;
        }

        protected void showMergeResult(Integer result) {

            int messageId = 0;
            int statusSuccess = 0;
            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    // ignore
                }
            }

            // Result codes: 1 is success, 2 a failed merge, 3 a failed output and 4 a cancelled
            // output. Any other value shows no toast and keeps the activity open.
            switch (result) {
                case 1:
                    messageId = R.string.msg_success_to_merge;
                    statusSuccess = 1;
                    break;
                case 2:
                    messageId = R.string.msg_failed_to_merge;
                    break;
                case 3:
                    messageId = R.string.msg_failed_to_output_merged_video;
                    break;
                case 4:
                    messageId = R.string.msg_cencel_output_merged_video;
                    break;
                default:
            }

            if (messageId > 0) {
                ToastHelper.showToast(getApplicationContext(), messageId,
                        Toast.LENGTH_LONG).show();
            }

            // Only success hides the list, clears the temporary recording data and finishes. After
            // a failure the clips stay available for another try.
            if (statusSuccess != 0) {
                frameAdapter.notifyDataSetInvalidated();
                frameListView.setVisibility(View.INVISIBLE);
                VideoCamera.clearTempData(getApplicationContext());
                finish();
            }
        }

        /**
         * Saves each clip as its own file instead of joining them. For the path "/dir/v.mp4" the
         * outputs are "/dir/v_1.mp4", "/dir/v_2.mp4" and so on. Only the last clip's Uri receives
         * the saved thumbnail. Returns 1, or 3 when a clip could not be copied.
         */
        private int mergeAllFrames() {

            String videoFilePath = preferences.buildVideoPath(2);
            long timeWas = System.currentTimeMillis();

            int lastDot = videoFilePath.lastIndexOf(".");
            String head = videoFilePath.substring(0, lastDot);

            Uri insertedUri = null;
            VideoClip latestClip = null;
            int index = 1;

            for (VideoClip clip : frameList.getClips()) {
                latestClip = clip;
                String path = String.format("%s_%d.mp4", head, index);
                if (!VideoFileUtils.copyFile(clip.path, path, true)) {
                    return VideoFileUtils.RESULT_ERROR;
                }
                insertedUri = insertVideoToMediaStore(path, clip.duration);
                index++;
            }

            // The thumbnail is saved once, after the loop, from the last clip. The per-clip
            // temporary files are not deleted here because paths is null.
            updateThumbnail(latestClip, insertedUri);
            cleanupTempFiles(null);

            long lapTime = System.currentTimeMillis() - timeWas;
            AppLog.info(TAG, "save done. past:" + lapTime);

            return 1;
        }

        private int mergeFrames(boolean doStretch) {

            int result;

            // A single clip that needs no stretch is saved by copying it rather than merging.
            if (frameList.getClipCount() == 1 && !doStretch) {
                result = mergeAllFrames();
            } else {

                String videoFilePath = preferences.buildVideoPath(2);
                String[] paths = collectFramePaths();

                // This local total hides the field and is recomputed from the current list for the
                // media store entry.
                int totalLength = computeTotalLength();

                if (doStretch) {
                    result = VideoFileUtils.stretchVideos(paths, videoFilePath, stretch);
                } else {
                    result = VideoFileUtils.mergeVideos(paths, videoFilePath);
                }

                // The media store entry, thumbnail and temporary file removal only happen on
                // result 1. On failure the clip files are kept.
                if (result == 1) {
                    Uri uri = insertVideoToMediaStore(videoFilePath, totalLength);
                    // Unlike the per-clip save, the thumbnail here comes from the first clip.
                    updateThumbnail(frameList.getClipAt(0), uri);
                    cleanupTempFiles(paths);
                }
            }

            return result;
        }

        private void updateThumbnail(VideoClip clip, Uri uri) {

            if (clip != null) {
                // The cached frame for the clip's path is written with the Uri to the "last_thumb"
                // file in app storage. A null clip, as from an empty list, skips this.
                Thumbnail.saveLastThumbnail(frameCache.get(clip.path), uri, new File(
                        getFilesDir(), "last_thumb"));
            }
        }

        /**
         * Deletes each listed file that exists as a regular file. It always recycles the clips and
         * clears the shared frame cache, even when paths is null.
         */
        private void cleanupTempFiles(String[] paths) {

            if (paths != null) {
                for (String path : paths) {
                    File videoFile = new File(path);
                    if (videoFile.exists() && videoFile.isFile()) {
                        videoFile.delete();
                    }
                }
            }

            frameList.recycleClips();
            CameraApp.getFrameCache().clear();
        }

        private String[] collectFramePaths() {

            int count = frameList.getClipCount();
            String[] paths = new String[count];

            for (int index = 0; index < count; index++) {
                paths[index] = frameList.getClipAt(index).path;
            }

            return paths;
        }

        /**
         * Size and location come from the launching intent's extras, with width and height
         * defaulting to 0. After a successful insert, a NEW_VIDEO broadcast carries the new Uri.
         */
        protected Uri insertVideoToMediaStore(String path, int length) {

            Intent intent = getIntent();
            int width = intent.getIntExtra("video_width", 0);
            int height = intent.getIntExtra("video_height", 0);
            Location loc = intent.getParcelableExtra("location");

            MediaClient mediaClient = new MediaClient(getApplicationContext());
            Uri uri = VideoFileUtils.insertVideoUri(mediaClient, 2,
                    path, width, height, length, loc);
            if (uri != null) {
                AppLog.info(TAG, "addVideoToMediaStore :" + path + " len:" + length);
                sendBroadcast(new Intent("android.hardware.action.NEW_VIDEO", uri));
            }

            return uri;
        }
    }

    /**
     * Normal video sums the clip durations. Stopmotion multiplies the clip count by the frame
     * delay, so 12 clips at 300 ms give 3600 ms.
     */
    private int computeTotalLength() {

        int time = 0;

        if (videoType == VIDEO_TYPE_NORMAL) {
            for (VideoClip clip : frameList.getClips()) {
                time += clip.duration;
            }
        } else {
            time = frameList.getClipCount() * frameDelayMs;
        }

        return time;
    }

    private void computeListPadding() {
        listPadding = visibleItemCount / 2;
    }

    private void startPlayback() {
        if (videoType == VIDEO_TYPE_NORMAL) {
            videoView.start();
        }
    }

    private void stopPlayback() {
        if (videoType == VIDEO_TYPE_NORMAL) {
            videoView.stopPlayback();
            mediaController.hide();
        }
    }

    /**
     * Only loads the current clip's path, and only for normal video with an index inside the list.
     * Playback begins in onPrepared. The controller timeout is set to 4000 ms before each load.
     */
    private void startVideoPlayback(boolean autoPlay) {

        if (videoType == VIDEO_TYPE_NORMAL) {

            int clipCount = frameList.getClipCount();

            if (currentIndex < clipCount) {
                mediaController.setTimeoutMillis(4000);
                VideoClip clip = frameAdapter.getClip(currentIndex);
                if (clip != null) {
                    videoView.setVideoPath(clip.path);
                }

            }
        }
    }

    /**
     * Sums the durations of the clips before the current one. For durations 2000, 3000 and 1500
     * with currentIndex 2, the result is 5000 ms.
     */
    private int computeElapsedTime() {

        int totalLength = 0;
        int clipCount = frameList.getClipCount();

        for (int index = 0; index < currentIndex; index++) {
            if (index >= clipCount)
                break;
            VideoClip clip = frameList.getClipAt(index);
            if (clip != null) {
                totalLength += clip.duration;
            }
        }

        return totalLength;
    }

    private void updateTimeText() {

        int current;

        if (videoType == VIDEO_TYPE_NORMAL) {
            current = computeElapsedTime();
        } else {
            // A stopmotion position is the index times the frame delay, so index 4 at 300 ms is
            // 1200 ms.
            current = currentIndex * frameDelayMs;
        }

        StringBuilder sb = new StringBuilder();
        // Shown as "elapsed / total | position / count". The position is one-based, so index 0 of
        // 5 clips reads "1 / 5".
        String clipInfo = sb.append(TimeFormatter.format(current, false)).append(" / ")
                .append(TimeFormatter.format(totalLength, false)).append(" | ")
                .append((currentIndex + 1) + " / " + frameList.getClipCount())
                .toString();
        recordingTimeView.setText(clipInfo);
        recordingTimeView.bringToFront();
    }

    /**
     * Steps to the next clip and wraps to 0 after the last one. The list scrolls with a 50 ms
     * animation.
     */
    private void advanceFrame() {
        currentIndex++;
        if (currentIndex >= frameList.getClipCount()) {
            currentIndex = 0;
        }

        updateTimeText();

        AppLog.info(TAG, "moveFrameIndex :" + currentIndex);

        frameListView.setDuration(50);
        frameListView.setSelection(currentIndex);
    }

    private void showGhostImage() {

        // Returns early when the index is outside the list, so an empty list draws nothing.
        if (currentIndex < 0 || currentIndex >= frameList.getClipCount())
            return;

        VideoClip clip = frameAdapter.getClip(currentIndex);

        if (clip != null && clip.thumbnail != null) {
            AppLog.info(TAG, "showGhostImage :size" + clip.thumbnail.getByteCount());
            drawFittedBitmap(sampleView, clip.thumbnail, videoOrientation, false);
        }
    }

    private void showRemoveDialog() {
        if (deleteDialog == null) {
            deleteDialog = new ConfirmRemoveDialogFragment();
        }
        deleteDialog.show(getFragmentManager(), "ConfirmRemoveDialogFragment");
    }

    private void showCommitDialog() {
        if (commitDialog == null) {
            commitDialog = new ConfirmCommitDialogFragment();
        }
        commitDialog.show(getFragmentManager(), "ConfirmCommitDialogFragment");
    }

    private void showSelectDialog() {
        if (selectDialog == null) {
            selectDialog = new SelectIndexDialogFragment();
        }
        selectDialog.show(getFragmentManager(), "SelectIndexDialogFragment");
    }

    /**
     * Removes the current clip from the list, deletes its file, recycles its thumbnail and evicts
     * it from the frame cache. It then either closes the preview or refreshes the list, time text
     * and display.
     */
    private void deleteCurrentFrame() {

        if (currentIndex >= 0 && currentIndex < frameList.getClipCount()) {

            int indexToDelete = currentIndex;
            VideoClip toRemove = frameList.removeClipAt(indexToDelete);

            if (toRemove != null) {
                File videoFile = new File(toRemove.path);
                videoFile.delete();

                if (toRemove.thumbnail != null) {
                    toRemove.thumbnail.recycle();
                    toRemove.thumbnail = null;
                }

                frameCache.remove(toRemove.path);
            }
        }

        // When the last clip is gone, the temporary recording data is cleared and the preview
        // closes without showing anything more.
        if (frameList.getClipCount() == 0) {

            VideoCamera.clearTempData(getApplicationContext());
            finish();
            return;
        }

        // After deleting the final clip, the index moves to the new last clip with no scroll
        // animation.
        if (currentIndex >= frameList.getClipCount()) {

            seekToIndex(frameList.getClipCount() - 1, 0);
        }

        // The adapter is told after removal so the list redraws without the deleted row.
        frameAdapter.notifyDataSetChanged();
        totalLength = computeTotalLength();

        updateTimeText();

        if (videoType == VIDEO_TYPE_STOPMOTION) {

            showGhostImage();
        } else {

            startVideoPlayback(false);
        }
    }

    private void onSettingButtonClick() {
    }

    /**
     * Starts or stops play-all for normal video. Starting from the last clip wraps to the first,
     * so play-all runs from the beginning.
     */
    private void togglePlayMode() {

        mediaController.setTimeoutMillis(4000);

        if (playing) {
            stopPlayback();
            playing = false;
        } else {
            // at the last clip, wrap around to the first before playing all
            if (currentIndex == frameList.getClipCount() - 1) {
                advanceFrame();
            }
            playing = true;
            startVideoPlayback(true);
        }
    }

    /**
     * Starts or stops the stopmotion animation. Starting draws the current frame at once and
     * queues the first advance.
     */
    private void toggleAnimation() {

        if (playing) {
            playbackHandler.removeMessages(MSG_ANIMATION);
            playing = false;
        } else {
            playing = true;
            scheduleNextFrame();
        }
    }

    /**
     * Draws the current still and posts the next tick after one frame delay. PlaybackHandler calls
     * it again, which keeps the loop going.
     */
    private void scheduleNextFrame() {
        showGhostImage();
        playbackHandler.sendEmptyMessageDelayed(MSG_ANIMATION, frameDelayMs);
    }

    /**
     * Stops any animation before saving. Normal video is merged as it is, while stopmotion is
     * stretched using the current stretch value.
     */
    private void commitVideo() {

        playing = false;
        playbackHandler.removeMessages(MSG_ANIMATION);

        SaveMergeTask task = new SaveMergeTask();
        if (videoType == VIDEO_TYPE_NORMAL) {
            task.execute(MergeMode.MODE_COMMIT);
        } else {
            task.execute(MergeMode.MODE_STRETCH);
        }
    }

    /**
     * The shown rate is fps divided by stretch. For example, 30 fps with stretch 1 gives
     * round(1000/30) = 33 ms, and 10 fps with stretch 3 gives 300 ms.
     */
    private void updateFrameDelay() {
        float displayRate = (float) stopmotionFps / stretch;
        frameDelayMs = Math.round(1000f / displayRate);
    }

    /**
     * show() is overridden so that every call, including the one made for the VideoView, uses the
     * stored timeout instead of the default.
     */
    private static class PreviewMediaController extends MediaController {

        /**
         * Passed to MediaController.show(int), which takes milliseconds.
         */
        private int timeoutMillis = 3;

        public PreviewMediaController(Context context) {
            super(context);
        }

        public void setTimeoutMillis(int millis) {
            timeoutMillis = millis;
        }

        @Override
        public void show() {
            super.show(timeoutMillis);
        }
    }

    /**
     * Each tick advances one frame and schedules the next only while playing is true, so a message
     * left in the queue after a stop does nothing.
     */
    private class PlaybackHandler extends Handler {

        public void handleMessage(Message message) {

            switch (message.what) {
                case MSG_ANIMATION:

                    if (playing) {
                        advanceFrame();
                        scheduleNextFrame();
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * A release after a drag that moved nothing steps one clip in the accumulated direction, so a
     * short push still moves a frame. In every case the current clip's video is then reloaded.
     */
    @Override
    public boolean onHandleReleased(SlideControllerView sc) {

        int step = slideAccumulator > 0 ? 1 : -1;
        int rmCurIndex = currentIndex;
        if (dragging || slideAccumulator == 0) {
            startVideoPlayback(false);
        } else {
            seekToIndex(rmCurIndex + step, 100);
            startVideoPlayback(false);
            updateTimeText();
        }
        return true;
    }

    @Override
    public boolean onHandleHeld(SlideControllerView sc, float positionX, float positionY) {
        slideToMove(sc, positionX, positionY);
        return true;
    }

    /**
     * Pressing the handle stops video playback and resets the drag state before the first delta is
     * applied.
     */
    @Override
    public boolean onHandlePressed(SlideControllerView sc, float positionX, float positionY) {
        mediaController.hide();
        stopPlayback();
        dragging = false;
        slideAccumulator = 0;
        slideToMove(sc, positionX, positionY);
        return true;
    }

    /**
     * Applies a new stretch from the popup and saves it. Every clip's duration is set to the new
     * frame delay, and the total and the label are refreshed.
     */
    @Override
    public void onValueConfirmed(int value) {
        stretch = value;
        updateFrameDelay();
        saveFrameSetting(stretch);
        for (VideoClip clip : frameList.getClips()) {
            clip.duration = frameDelayMs;
        }

        totalLength = computeTotalLength();
        updateTimeText();
    }

    /**
     * Modes passed to the load and save tasks. runMergeMode treats any value other than commit or
     * stretch like MODE_ONLY and saves each clip separately.
     */
    private class MergeMode {
        static final int MODE_ONLY = 0;
        static final int MODE_COMMIT = 1;
        static final int MODE_STRETCH = 2;
    }

}
