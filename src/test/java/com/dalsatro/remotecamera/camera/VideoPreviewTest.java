/*
 * Drives the video preview screen end to end under Robolectric. Each test records clips on the
 * camera screen in a given mode, presses the commit button, and builds the preview activity from
 * the intent the camera screen started. The tests cover the clip strip, play order and tap
 * control, deleting the last clip, the back dialog's choice of insertion point, saving into the
 * media store, the stop-motion stretch and the banner's dependence on a purchase. Dialogs are
 * answered through the newest shadow alert dialog, and state is checked on CameraApp's shared clip
 * list.
 */
package com.dalsatro.remotecamera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.dalsatro.remotecamera.CameraApp;
import com.dalsatro.remotecamera.R;
import com.dalsatro.remotecamera.camera.ui.HorizontalListView;
import com.dalsatro.remotecamera.camera.ui.SmallNumberPicker;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoPreviewTest {
	/**
	 * The camera screen the clips were recorded on. It is kept after openPreview so tests can keep
	 * running time on it and read its media store tables.
	 */
	private CameraScreen screen;
	/**
	 * The banner test reuses this controller's intent to build a second preview.
	 */
	private ActivityController<VideoPreviewActivity> controller;
	private VideoPreviewActivity preview;

	/** Records clips in the mode, then opens the preview with the mode's commit button. */
	private void openPreview(String mode, int clips) {
		// Written with commit so the value is stored before the camera screen below is started.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("video_pause_enabled", true).commit();
		screen = new CameraScreen().pastTutorial().start(CameraScreen.mode(mode));
		for (int i = 0; i < clips; i++) {
			screen.activity.findViewById(R.id.shutter_button).performClick();
			// Mode "4" takes one shutter press per clip and then runs 1.8 s. Other modes press
			// once to start, run 1.3 s, press again, then run 0.6 s.
			screen.run(mode.equals("4") ? 1800 : 1300);
			if (!mode.equals("4")) {
				screen.activity.findViewById(R.id.shutter_button).performClick();
				screen.run(600);
			}
		}
		screen.activity.findViewById(R.id.video_commit_button).performClick();
		// The commit button starts the preview. Its intent is taken from the camera screen's
		// started activities and used to build the preview through its full lifecycle.
		Intent intent = screen.nextStarted();
		controller = Robolectric.buildActivity(VideoPreviewActivity.class, intent).setup();
		preview = controller.get();
		screen.run(500);
		// Gives the preview window focus only after it has run for 0.5 s, then runs 0.2 s more
		// before the test continues.
		controller.windowFocusChanged(true);
		screen.run(200);
	}

	/**
	 * Idles the main looper so a pending dialog is shown, and clicks the given button of the
	 * newest alert dialog. It idles again so work posted by the click runs before the caller
	 * checks anything.
	 */
	private static void answer(int button) {
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void theStripShowsEachClipAndPlayAllPlaysThemInOrder() {
		openPreview("2", 3);
		HorizontalListView strip = preview.findViewById(R.id.frame_listview);
		int shown = 0;
		for (int i = 0; i < strip.getChildCount(); i++) {
			ImageView item = strip.getChildAt(i).findViewById(R.id.frame_item);
			// Counts strip items whose image view holds a bitmap, meaning clips that got a
			// thumbnail. Three recorded clips must give three.
			if (((BitmapDrawable) item.getDrawable()).getBitmap() != null) {
				shown++;
			}
		}
		assertEquals(3, shown);
		// The preview starts on the last clip; a drag past it keeps the strip there.
		preview.onHandleHeld(null, 12, 12);
		// Reads the strip's private selection field by reflection. Index 2 is the last of the
		// three clips.
		assertEquals(2, (int) org.robolectric.util.ReflectionHelpers.<Integer>getField(strip, "selection"));
		VideoView video = preview.findViewById(R.id.videoView);
		assertEquals(CameraApp.getVideoClipList().getClipAt(2).path, shadowOf(video).getVideoPath());

		preview.findViewById(R.id.playButton).performClick();
		// Firing the completion listener directly ends the current clip. After the play button was
		// pressed, this must load the clip at index 1.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertEquals(CameraApp.getVideoClipList().getClipAt(1).path, shadowOf(video).getVideoPath());
		// A tap plays the loaded clip, the next pauses it, and the one after plays on from there.
		video.performClick();
		video.performClick();
		assertFalse(video.isPlaying());
		video.performClick();
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
	}

	@Test
	public void removingTheLastClipClosesThePreviewAndClearsTheTemporaryData() {
		openPreview("2", 1);
		String path = CameraApp.getVideoClipList().getClipAt(0).path;
		preview.findViewById(R.id.deleteButton).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		// Deleting the only clip must remove its file from disk as well as from the list.
		assertFalse(new File(path).exists());
		assertEquals(0, CameraApp.getVideoClipList().getClipCount());
		assertTrue(preview.isFinishing());
		// The default of true makes this check fail if has_data is missing, so the flag has to be
		// written as false, not merely absent.
		assertFalse(preview.getSharedPreferences("temp_video_pref", 0).getBoolean("has_data", true));
	}

	@Test
	public void backChoosesWhereTheNextRecordingGoes() {
		openPreview("2", 3);
		preview.onBackPressed();
		// The neutral button is the "before" choice of the back dialog.
		answer(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(preview.isFinishing());
		// The preview starts on the last clip; "before" puts the cursor in front of it.
		assertEquals(2, CameraApp.getVideoClipList().getClipIndex());
	}

	@Test
	public void savingMergesTheClipsIntoTheSaveFolderAndClearsThem() {
		openPreview("2", 2);
		preview.findViewById(R.id.commitButton).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		// Runs 1.5 s of screen time so the save started by the dialog finishes before the checks.
		screen.run(1500);
		assertEquals(0, CameraApp.getVideoClipList().getClipCount());
		// The first row of the media store's external video table holds the saved file's path in
		// its DATA column.
		String saved = screen.mediaStore.tables.get(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.getPath())
				.get(0).getAsString(MediaStore.Video.VideoColumns.DATA);
		assertTrue(saved, saved.startsWith(MediaSaver.baseDirectory + "/Camera/"));
		assertTrue(new File(saved).length() > 0);
		// The save also leaves a last_thumb file in the app's files folder.
		assertTrue(new File(preview.getFilesDir(), "last_thumb").exists());
		assertTrue(preview.isFinishing());
	}

	@Test
	public void aStopMotionPreviewAnimatesAndStoresANewStretch() {
		openPreview("4", 2);
		preview.findViewById(R.id.playButton).performClick();
		// Plays the stop-motion preview for 0.6 s before its settings are opened.
		screen.run(600);
		View settings = preview.findViewById(R.id.stopmotion_setting_button);
		settings.performClick();
		((SmallNumberPicker) preview.findViewById(R.id.framePicker)).setValue(12);
		preview.findViewById(R.id.okButton).performClick();
		// The OK button stores the picked stretch of 12 under pref_stopmotion_frame in the default
		// preferences.
		assertEquals(12, PreferenceManager.getDefaultSharedPreferences(preview).getInt("pref_stopmotion_frame", 0));
		assertNotNull(((ImageView) preview.findViewById(R.id.sampleView)).getDrawable());
	}

	@Test
	public void thePreviewsBannerFollowsThePayState() {
		openPreview("2", 1);
		assertEquals(View.VISIBLE, preview.findViewById(R.id.adFrameLayout).getVisibility());

		android.content.ComponentName store = new android.content.ComponentName("com.android.vending",
				"com.android.vending.billing.InAppBillingService");
		// Registers the store's billing service and its bind intent filter with the shadow package
		// manager, so the camera screen has a service to bind to.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(store);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForService(store,
				new android.content.IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
		// Grants the purchase for the SKU that the camera screen decodes from its private
		// skuEncoded and skuOffset fields, which are read by reflection.
		com.dalsatro.remotecamera.billing.InAppBillingHelper.grantForTest(RuntimeEnvironment.getApplication(),
				TimeFormatter.decodeString(org.robolectric.util.ReflectionHelpers.getField(screen.activity, "skuEncoded"),
						org.robolectric.util.ReflectionHelpers.<Integer>getField(screen.activity, "skuOffset")));
		// The camera screen learns the purchase from the store; the next preview shows no banner.
		new CameraScreen().start(CameraScreen.mode("2"));
		// The second preview reuses the first one's intent, so only the purchase state differs
		// between the two.
		VideoPreviewActivity paid = Robolectric.buildActivity(VideoPreviewActivity.class,
				controller.getIntent()).setup().get();
		assertEquals(View.GONE, paid.findViewById(R.id.adFrameLayout).getVisibility());
	}
}
