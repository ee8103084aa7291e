/*
 * Drives the camera activity and the screens it opens end to end under Robolectric: first-start
 * tutorial, mode changes by relaunch intents, the voice-command shutter, the option menu,
 * information screen, ads and purchase state, the review, recommend and update dialogs, the
 * battery view, the crash handler and an early pause. Most tests build a CameraScreen, call
 * pastTutorial(), start it with a mode intent, then read started intents, dialogs and toasts
 * through shadows. To see a paid state, a test registers the billing service, grants the sku and
 * starts a new screen. The CameraManager singleton and the preference files carry state between
 * screens.
 */
package com.dalsatro.remotecamera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.dalsatro.remotecamera.CameraPreferenceActivity;
import com.dalsatro.remotecamera.InformationActivity;
import com.dalsatro.remotecamera.R;
import com.dalsatro.remotecamera.TutorialActivity;
import com.dalsatro.remotecamera.WebviewActivity;
import com.dalsatro.remotecamera.billing.InAppBillingHelper;
import com.dalsatro.remotecamera.camera.ui.BatteryView;
import com.dalsatro.remotecamera.camera.ui.OptionListPopup;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Native mode makes Robolectric run real graphics code for these views instead of its stubs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraActivityTest {

	/** Opens the option menu: its list, the entries of which are ids 0-5 (2 missing once paid). */
	private static ListView optionMenu(CameraScreen screen) {
		// Pressing the preference button adds an OptionListPopup to the app root; the loop finds
		// it among the root's children and returns its list, or null when none was added.
		screen.activity.findViewById(R.id.preference_button).performClick();
		ViewGroup root = screen.activity.findViewById(R.id.app_root);
		for (int i = 0; i < root.getChildCount(); i++) {
			if (root.getChildAt(i) instanceof OptionListPopup) {
				return root.getChildAt(i).findViewById(R.id.settingList);
			}
		}
		return null;
	}

	/** The item that the app sells, as it asks the store for it. */
	private static String sku(CameraActivityBase activity) {
		// Reads the two private fields the activity keeps and feeds them to the same decoder, so
		// the test asks for the very item the activity would.
		return TimeFormatter.decodeString(ReflectionHelpers.getField(activity, "skuEncoded"),
				ReflectionHelpers.<Integer>getField(activity, "skuOffset"));
	}

	/** Makes the device's Play Store billing service available. */
	private static void billingService() {
		// Registers the billing service component and its BIND intent filter, so resolving that
		// action finds a service.
		ComponentName store = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(store);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForService(store,
				new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
	}

	@Test
	public void theFirstStartShowsTheTutorialAndLaterStartsOpenTheLastMode() {
		CameraScreen screen = new CameraScreen();
		// A launcher start on a fresh install opens the tutorial and finishes itself.
		CameraActivityBase first = Robolectric.buildActivity(CameraActivityBase.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		assertTrue(first.isFinishing());
		Intent tutorialIntent = shadowOf(first).getNextStartedActivity();
		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, tutorialIntent).setup().get();
		ViewFlipper pages = tutorial.findViewById(R.id.fiewFlipper);
		// The two goto buttons move the flipper to page index 2.
		tutorial.findViewById(R.id.goto_basic_operation).performClick();
		tutorial.findViewById(R.id.goto_more_information).performClick();
		assertEquals(2, pages.getDisplayedChild());
		// Opening the camera from the tutorial asks for mode "3".
		tutorial.findViewById(R.id.open_camera).performClick();
		Intent camera = shadowOf(tutorial).getNextStartedActivity();
		assertEquals("3", camera.getStringExtra(":camera_mode"));
		screen.start(camera);
		assertTrue(screen.mode() instanceof CameraModeThree);

		// A later launcher start stays open and reuses the last mode, 3.
		CameraScreen later = new CameraScreen().start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		assertFalse(later.activity.isFinishing());
		assertTrue(later.mode() instanceof CameraModeThree);
	}

	@Test
	public void theModeIndicatorReopensTheCameraInTheChosenMode() {
		CameraScreen screen = new CameraScreen().pastTutorial().start(CameraScreen.mode("0"));
		// Tapping the mode indicator opens a mode list inside frame_layout; picking position 2
		// relaunches with mode "2", which gives a VideoCamera with the camera open.
		CameraScreen.tap(screen.activity.findViewById(R.id.onscreen_cameramode_indicator));
		ListView modes = screen.activity.findViewById(R.id.frame_layout).findViewById(R.id.settingList);
		modes.performItemClick(null, 2, 2);
		Intent relaunch = screen.nextStarted();
		assertEquals("2", relaunch.getStringExtra(":camera_mode"));
		// As on a device, the screen pauses around each new intent.
		screen.controller.pause().newIntent(relaunch).resume();
		screen.surface();
		assertTrue(screen.mode() instanceof VideoCamera);
		assertTrue(CameraManager.getInstance().isOpen());
		// An intent that carries only the mode, with no action, reopens that mode too.
		screen.controller.pause().newIntent(new Intent().putExtra(":camera_mode", "0")).resume();
		screen.surface();
		// Mode "0" gives the base camera mode.
		assertTrue(screen.mode() instanceof CameraModeBase);
	}

	@Test
	public void aVoiceCommandFiresTheHeadsetShutter() {
		RuntimeEnvironment.getApplication().getSharedPreferences("startup_pref", 0).edit()
				.putBoolean("p7", false).putBoolean("p8", false).commit();
		android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putString("pref_remote_mode_key", "1").commit();
		CameraScreen screen = new CameraScreen().pastTutorial().start(CameraScreen.mode("0"));
		// With remote mode "1" stored, a VOICE_COMMAND delivered to the running screen leads to
		// exactly one row in the external images table of the screen's media store, that is one
		// saved picture.
		screen.controller.newIntent(new Intent("android.intent.action.VOICE_COMMAND"));
		screen.run(500);
		assertEquals(1, screen.mediaStore.tables.get(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath()).size());
	}

	@Test
	public void theOptionMenuOpensEachScreenAndDropsThePurchaseOncePaid() {
		CameraScreen screen = new CameraScreen().pastTutorial().start(CameraScreen.mode("0"));
		// Indexed by menu id: 0 settings, 1 the web page screen, 2 the purchase entry, which
		// starts nothing here, 3 information.
		Class<?>[] screens = {CameraPreferenceActivity.class, WebviewActivity.class, null, InformationActivity.class};
		for (int id = 0; id < screens.length; id++) {
			// The menu is reopened on each pass and lists 6 entries while unpaid.
			ListView menu = optionMenu(screen);
			assertEquals(6, menu.getAdapter().getCount());
			menu.performItemClick(null, id, id);
			if (screens[id] != null) {
				assertEquals(screens[id].getName(), screen.nextStarted().getComponent().getClassName());
			}
		}
		// Billing is not available on this device, so the purchase entry says so.
		assertEquals(screen.activity.getString(R.string.msg_inapp_purchase_not_supported), ShadowToast.getTextOfLatestToast());
		// Id 4 opens, once the looper idles, a dialog that holds the share button.
		optionMenu(screen).performItemClick(null, 4, 4);
		ShadowLooper.idleMainLooper();
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.tweetButton));

		billingService();
		// With the service registered and the sku granted, a newly started screen lists 5 entries.
		InAppBillingHelper.grantForTest(RuntimeEnvironment.getApplication(), sku(screen.activity));
		CameraScreen paid = new CameraScreen().start(CameraScreen.mode("0"));
		assertEquals(5, optionMenu(paid).getAdapter().getCount());
	}

	@Test
	public void theInformationScreenShowsTheVersionAndOpensItsPages() {
		InformationActivity info = Robolectric.buildActivity(InformationActivity.class).setup().get();
		android.preference.PreferenceFragment fragment = (android.preference.PreferenceFragment)
				info.getFragmentManager().findFragmentById(android.R.id.content);
		assertEquals("Version 1.0", fragment.findPreference("info_appname").getSummary());
		// Each preference click starts an intent: the website and privacy policy as data URLs from
		// resources, the license with an ext_page extra of "license".
		info.onPreferenceClick(fragment.findPreference("info_website"));
		assertEquals(info.getString(R.string.app_website_url), shadowOf(info).getNextStartedActivity().getDataString());
		info.onPreferenceClick(fragment.findPreference("info_license"));
		assertEquals("license", shadowOf(info).getNextStartedActivity().getStringExtra("ext_page"));
		info.onPreferenceClick(fragment.findPreference("privacy_policy"));
		assertEquals(info.getString(R.string.privacy_policy), shadowOf(info).getNextStartedActivity().getDataString());
		// Mail first asks in a dialog shown through a fragment transaction; only its positive
		// button, once the looper idles, starts the ACTION_SENDTO intent.
		info.onPreferenceClick(fragment.findPreference("info_mail"));
		info.getFragmentManager().executePendingTransactions();
		AlertDialog mail = ShadowAlertDialog.getLatestAlertDialog();
		mail.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Intent.ACTION_SENDTO, shadowOf(info).getNextStartedActivity().getAction());
	}

	@Test
	public void theBannerFallsBackWithoutANetworkAndHidesOncePaid() {
		CameraScreen screen = new CameraScreen().pastTutorial().start(CameraScreen.mode("0"));
		ViewGroup frame = screen.activity.findViewById(R.id.adFrameLayout);
		assertEquals(View.VISIBLE, frame.getVisibility());
		// Online, the frame's first child is the ad view and is shown.
		AdView admob = (AdView) frame.getChildAt(0);
		assertEquals(View.VISIBLE, admob.getVisibility());

		ConnectivityManager connectivity = (ConnectivityManager) screen.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, a new screen hides the ad view and shows the frame's second
		// child, checked after the main looper has advanced 1100 ms.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		CameraScreen offline = new CameraScreen().start(CameraScreen.mode("0"));
		ViewGroup offlineFrame = offline.activity.findViewById(R.id.adFrameLayout);
		ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(View.GONE, offlineFrame.getChildAt(0).getVisibility());
		assertEquals(View.VISIBLE, offlineFrame.getChildAt(1).getVisibility());

		billingService();
		InAppBillingHelper.grantForTest(RuntimeEnvironment.getApplication(), sku(screen.activity));
		// Once paid, the whole ad frame is gone.
		CameraScreen paid = new CameraScreen().start(CameraScreen.mode("0"));
		assertEquals(View.GONE, paid.activity.findViewById(R.id.adFrameLayout).getVisibility());
	}

	@Test
	public void aPurchaseThatTheStoreDoesNotCompleteKeepsTheAds() {
		// Here the service exists but the store never completes the purchase, so the click ends in
		// the failure toast, the ads stay and the pay state stays PAYSTATE_YET.
		billingService();
		CameraScreen screen = new CameraScreen().pastTutorial().start(CameraScreen.mode("0"));
		screen.activity.showPurchaseDialog();
		ShadowLooper.idleMainLooper();
		Dialog purchase = ShadowDialog.getLatestDialog();
		purchase.findViewById(R.id.purchaseButton).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(screen.activity.getString(R.string.msg_failed_to_purchase), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.adFrameLayout).getVisibility());
		assertEquals(CameraActivityBase.PayState.PAYSTATE_YET, com.dalsatro.remotecamera.CameraApp.getPayState(screen.activity));

		// A token that does not match its payload is not trusted.
		android.content.SharedPreferences store = screen.activity.getSharedPreferences(
				TimeFormatter.decodeCodes(CameraActivityBase.prefNameCodes, 3), Context.MODE_PRIVATE);
		store.edit().putString("p3", TimeFormatter.computeToken(screen.activity, "other")).putString("p2", "mine").commit();
		assertEquals(CameraActivityBase.PayState.PAYSTATE_YET, com.dalsatro.remotecamera.CameraApp.getPayState(screen.activity));
	}

	@Test
	public void backAsksForAReviewAfterEnoughLaunchesAndItsButtonsAct() {
		// The request is made in the first 20 days after the install.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
				RuntimeEnvironment.getApplication().getPackageName()).firstInstallTime = System.currentTimeMillis();
		CameraScreen screen = new CameraScreen().pastTutorial();
		// Three start-then-back cycles; after the third back, idling the looper shows the review
		// dialog.
		for (int i = 0; i < 3; i++) {
			screen.start(CameraScreen.mode("0"));
			screen.activity.onBackPressed();
		}
		ShadowLooper.idleMainLooper();
		Dialog review = ShadowDialog.getLatestDialog();
		assertNotNull(review.findViewById(R.id.neverShowButton));
		// The review button opens the store page from play_app_url and finishes the activity.
		review.findViewById(R.id.reviewButton).performClick();
		assertEquals(screen.activity.getString(R.string.play_app_url), screen.nextStarted().getDataString());
		assertTrue(screen.activity.isFinishing());
	}

	@Test
	public void theRecommendDialogOpensItsPages() {
		CameraScreen screen = new CameraScreen().pastTutorial().start(CameraScreen.mode("0"));
		// Each share button starts a view intent whose URL begins with that service's share
		// address; the +1 control is a group and its first child takes the click.
		screen.activity.showRecommendDialog();
		ShadowLooper.idleMainLooper();
		Dialog recommend = ShadowDialog.getLatestDialog();
		recommend.findViewById(R.id.tweetButton).performClick();
		assertTrue(screen.nextStarted().getDataString().startsWith("https://twitter.com/intent/tweet?text="));
		recommend.findViewById(R.id.facebookButton).performClick();
		assertTrue(screen.nextStarted().getDataString().startsWith("https://www.facebook.com/sharer/sharer.php?u="));
		ViewGroup plusOne = recommend.findViewById(R.id.plus_one_button);
		plusOne.getChildAt(0).performClick();
		assertTrue(screen.nextStarted().getDataString().startsWith("https://plus.google.com/share?url="));
	}

	@Test
	public void theUpdateNoticeShowsOnceAndBackWithoutAModeAsks() {
		CameraScreen screen = new CameraScreen().pastTutorial();
		// The tutorial marks the update as seen; an older record brings the notice back once.
		screen.activity = null;
		// A stored p9 of 18 in the app's preference file makes the next start show the update
		// notice.
		RuntimeEnvironment.getApplication().getSharedPreferences(
				TimeFormatter.decodeCodes(CameraActivityBase.prefNameCodes, 3), Context.MODE_PRIVATE)
				.edit().putInt("p9", 18).commit();
		screen.start(CameraScreen.mode("0"));
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.activity.getString(R.string.msg_latest_update), shadowOf(update).getMessage());
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Clearing the recorded alerts stops the first notice from being read as the latest by the
		// check below.
		ShadowAlertDialog.reset();
		new CameraScreen().start(CameraScreen.mode("0"));
		AlertDialog later = ShadowAlertDialog.getLatestAlertDialog();
		// After the positive button, a second start shows either no alert or one with a different
		// message.
		assertTrue(later == null || !screen.activity.getString(R.string.msg_latest_update).equals(shadowOf(later).getMessage()));
	}

	@Test
	public void theBatteryLevelReachesTheViewAndTheAirplaneNoticeShowsOnce() {
		RuntimeEnvironment.getApplication().getSharedPreferences("startup_pref", 0).edit().putBoolean("p7", false).commit();
		android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putString("pref_remote_mode_key", "1").putString("battery_state_visibility", "50").commit();
		CameraScreen screen = new CameraScreen().pastTutorial().start(CameraScreen.mode("0"));
		screen.activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 20).putExtra(BatteryManager.EXTRA_SCALE, 100));
		ShadowLooper.idleMainLooper();
		BatteryView battery = screen.activity.findViewById(R.id.battery_view);
		assertEquals(View.VISIBLE, battery.getVisibility());

		// A notice with a check box shows on this start; ticking it and pressing its first button
		// keeps it from showing on the next start.
		assertTrue(screen.activity.findViewById(R.id.dialog_check).isShown());
		screen.activity.findViewById(R.id.dialog_check).performClick();
		screen.activity.findViewById(R.id.dialog_button1).performClick();
		CameraScreen again = new CameraScreen().start(CameraScreen.mode("0"));
		assertFalse(again.activity.findViewById(R.id.dialog_check).isShown());
	}

	@Test
	public void anUncaughtErrorClosesTheCameraFirst() {
		final Throwable[] seen = new Throwable[1];
		// Installed before start, so the activity's handler wraps this one; seen catches what it
		// passes on.
		Thread.setDefaultUncaughtExceptionHandler((thread, error) -> seen[0] = error);
		CameraScreen screen = new CameraScreen().pastTutorial().start(CameraScreen.mode("0"));
		assertTrue(CameraManager.getInstance().isOpen());
		RuntimeException crash = new RuntimeException("crash");
		// The handler holds no activity, so no destroyed screen is kept by it.
		for (java.lang.reflect.Field field : Thread.getDefaultUncaughtExceptionHandler().getClass().getDeclaredFields()) {
			assertFalse(field.getName(), Activity.class.isAssignableFrom(field.getType()));
		}
		// Calling the installed handler directly closes the camera and hands the same error on to
		// the earlier handler.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		assertFalse(CameraManager.getInstance().isOpen());
		assertEquals(crash, seen[0]);
	}

	@Test
	public void leavingBeforeTheCameraAnswersLeavesItClosed() {
		new CameraScreen().pastTutorial();
		// The camera manager's worker handler is blocked by a latch, so the camera cannot answer
		// while the activity is created and paused.
		android.os.Handler worker = ReflectionHelpers.getField(CameraManager.getInstance(), "workerHandler");
		java.util.concurrent.CountDownLatch busy = new java.util.concurrent.CountDownLatch(1);
		worker.post(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		Robolectric.buildActivity(CameraActivityBase.class, CameraScreen.mode("0")).setup().pause();
		// Releasing the latch lets the queued work run; the 300 ms sleep gives the worker thread
		// time before the main looper is idled, and the camera must end closed.
		busy.countDown();
		CameraScreen.sleep(300);
		ShadowLooper.idleMainLooper();
		assertFalse(CameraManager.getInstance().isOpen());
	}

	@Test
	public void backWithoutACameraModeAsksBeforeFinishing() {
		// A launcher start carries no camera mode; back on it shows the confirm_finish_app alert.
		CameraActivityBase first = Robolectric.buildActivity(CameraActivityBase.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		first.onBackPressed();
		ShadowLooper.idleMainLooper();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(first.getString(R.string.confirm_finish_app), shadowOf(confirm).getMessage());
	}
}
