/*
 * Robolectric tests of the camera settings screen and of the CameraSettings snapshot built from
 * the same stored values. Most tests seed the app's default shared preferences, open the activity
 * with open(), then read preferences from the fragment that fragment() finds in the content frame.
 * Seeding comes before open(), since the checks expect the screen to reflect values already stored
 * when it starts.
 */
package com.dalsatro.remotecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.widget.EditText;

import com.dalsatro.remotecamera.CameraPreferenceActivity.CameraSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CameraPreferenceActivityTest {

	private static CameraPreferenceActivity open(Intent intent) {
		// setup() runs the activity through create, start and resume, so the preference fragment
		// is attached before get() returns.
		return Robolectric.buildActivity(CameraPreferenceActivity.class, intent).setup().get();
	}

	private static PreferenceFragment fragment(CameraPreferenceActivity activity) {
		// The cast fails if anything other than a PreferenceFragment sits in the content frame.
		return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@Test
	public void screenOpensWithItsSummariesFilled() {
		// Stored before opening, so the battery summary checked below reads 20.
		prefs().edit().putString("battery_state_visibility", "20").commit();
		PreferenceFragment f = fragment(open(new Intent()));
		assertEquals(Environment.DIRECTORY_DCIM + "/Camera",
				f.findPreference("save_directory_preference").getSummary());
		assertEquals("95", f.findPreference("image_quarity_preference").getSummary());
		assertTrue(f.findPreference("image_file_prefix_preference").getSummary().toString().startsWith("File name = 20"));
		assertTrue(f.findPreference("battery_state_visibility").getSummary().toString()
				.startsWith("Below 20%\nShown when"));
		// The summary joins a fixed description and the chosen entry with a newline.
		assertEquals("What the volume keys do on the camera screen\nVolume",
				f.findPreference("volume_key_action").getSummary());
	}

	@Test
	public void filePrefixRefusesForbiddenCharactersAndLongText() {
		PreferenceFragment f = fragment(open(new Intent()));
		EditText edit = ((EditTextPreference) f.findPreference("video_file_prefix_preference")).getEditText();
		// Each forbidden character, even after a valid one, leaves the field empty: the whole edit
		// is refused, not just the character.
		for (String bad : new String[] {"\\", "/", ":", "*", "?", "\"", "<", ">", "|", "(", ")"}) {
			edit.setText("a" + bad);
			assertEquals("", edit.getText().toString());
		}
		edit.setText("trip_");
		assertEquals("trip_", edit.getText().toString());
		StringBuilder longText = new StringBuilder();
		for (int i = 0; i < 130; i++) {
			longText.append('x');
		}
		// 130 characters are cut to the 128-character limit.
		edit.setText(longText);
		assertEquals(128, edit.getText().length());
	}

	@Test
	public void voiceCommandChooserListsTheHandlersAndSavesTheChoice() {
		// Registers one outside activity answering VOICE_COMMAND in the default category, so a
		// package-manager query for that action finds it.
		ComponentName handler = new ComponentName("org.example.voice", "org.example.voice.Listen");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(handler);
		IntentFilter filter = new IntentFilter("android.intent.action.VOICE_COMMAND");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(handler, filter);

		CameraPreferenceActivity activity = open(new Intent());
		// The click opens the chooser through a fragment transaction; running pending transactions
		// makes the dialog exist before it is read.
		fragment(activity).findPreference("voice_command_app").performClick(fragment(activity).getPreferenceScreen());
		activity.getFragmentManager().executePendingTransactions();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// This app handles VOICE_COMMAND itself, so it is listed beside the other handler.
		assertEquals(2, dialog.getListView().getAdapter().getCount());
		// The two entries come in no fixed order, so the index of the entry that is not this app
		// is picked; the saved choice is then that handler's package name.
		int index = dialog.getListView().getAdapter().getItem(0).equals("Remote Camera") ? 1 : 0;
		shadowOf(dialog).clickOnItem(index);

		assertEquals("org.example.voice", CameraSettings.getVoiceCommandApp(activity));
	}

	@Test
	public void cancellingThePauseNoticeSwitchesPauseOff() {
		CameraPreferenceActivity activity = open(new Intent());
		SwitchPreference pause = (SwitchPreference) fragment(activity).findPreference("video_pause_enabled");
		// Switching pause on shows a notice dialog fragment tagged NoticeDialog once pending
		// transactions run.
		pause.setChecked(true);
		activity.getFragmentManager().executePendingTransactions();
		DialogFragment notice = (DialogFragment) activity.getFragmentManager().findFragmentByTag("NoticeDialog");
		assertTrue(notice.getDialog().isShowing());
		assertTrue(fragment(activity).findPreference("ghost_image_visibility").isEnabled());

		notice.getDialog().cancel();
		// The switch is checked only after the main looper is idled, which runs any work the
		// cancel posted.
		ShadowLooper.idleMainLooper();

		assertFalse(pause.isChecked());
		// The default true makes a missing key fail, so only a stored false passes.
		assertFalse(prefs().getBoolean("video_pause_enabled", true));
	}

	@Test
	public void cameraLimitsDisableSnapshotAndTheZoomKeys() {
		prefs().edit().putString("volume_key_action", "1").commit();
		// Both limits arrive as boolean extras of the opening intent; key action "1" is stored
		// first, so the shortened list must still resolve it.
		Intent intent = new Intent().putExtra("disable_snapshot", true).putExtra("disable_zoom", true);
		PreferenceFragment f = fragment(open(intent));

		SwitchPreference snapshot = (SwitchPreference) f.findPreference("video_snapshot_preference");
		assertFalse(snapshot.isEnabled());
		// Default true again: the screen must write false, not only disable the switch.
		assertFalse(prefs().getBoolean("video_snapshot_preference", true));
		ListPreference keys = (ListPreference) f.findPreference("volume_key_action");
		// With the zoom limit the key action list has two entries, and the stored "1" still shows
		// its entry in the summary.
		assertEquals(2, keys.getEntries().length);
		assertEquals("What the volume keys do on the camera screen\nShutter (down) and display size (up)",
				keys.getSummary());
	}

	@Test
	public void settingsSnapshotBuildsTheSavePaths() {
		Context context = RuntimeEnvironment.getApplication();
		// The directory is a relative name; the snapshot resolves it under the public DCIM folder.
		prefs().edit().putString("save_directory_preference", "Trip")
				.putString("image_file_prefix_preference", "IMG_")
				.putString("video_file_prefix_preference", "VID_")
				.putString("image_quarity_preference", "80").commit();
		CameraSettings settings = CameraSettings.load(context);

		String dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
		assertEquals(80, settings.getImageQuality());
		// Names are the prefix, an 8-digit and a 6-digit run joined by an underscore, then the
		// extension; buildVideoPath(2) gives .mp4 and buildVideoFileName(1) gives .3gp.
		assertTrue(settings.buildImagePath().matches(java.util.regex.Pattern.quote(dcim + "/Trip/IMG_") + "\\d{8}_\\d{6}\\.jpg"));
		assertTrue(settings.buildVideoPath(2).matches(java.util.regex.Pattern.quote(dcim + "/Trip/VID_") + "\\d{8}_\\d{6}\\.mp4"));
		assertTrue(settings.buildVideoFileName(1).endsWith(".3gp"));
		// The directory hash is the decimal hashCode of the lower-cased full path, here DCIM/Trip.
		assertEquals(String.valueOf((dcim + "/Trip").toLowerCase().hashCode()), settings.getDirectoryHash());
		assertEquals("default", settings.getShutterSound());
		// With no stored choice the voice command app is this app's own package.
		assertEquals(context.getPackageName(), CameraSettings.getVoiceCommandApp(context));
	}
}
