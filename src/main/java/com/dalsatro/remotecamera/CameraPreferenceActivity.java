/*
 * Shows the camera settings screen and keeps each preference's summary in step with the stored
 * values. It also turns those stored values into a CameraSettings snapshot for the camera code.
 * onCreate installs OptionPreferenceFragment, and onResume refreshes every summary and registers
 * the activity as a change listener. From then on, onSharedPreferenceChanged refreshes only the
 * summary or dependent option tied to the changed key. Two dialog fragments hang off the screen:
 * one picks a voice command app and saves it through savePreference, and one is a notice shown
 * when video pause is switched on. onPause unregisters the listener, tears down open dialogs and
 * finishes the activity, so the screen is closed whenever it leaves the foreground.
 */
package com.dalsatro.remotecamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.widget.EditText;

import com.dalsatro.remotecamera.camera.MediaSaver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/** カメラの設定画面。*/
public class CameraPreferenceActivity
		extends Activity
		implements SharedPreferences.OnSharedPreferenceChangeListener,
			Preference.OnPreferenceClickListener {

	/**
	 * Hosts the preference screen; every summary update, findPreference lookup and the
	 * SharedPreferences instance used here go through it, so those calls depend on its onCreate
	 * having loaded the preference XML.
	 */
	private OptionPreferenceFragment optionFragment;
	/**
	 * Created on the first click of the voice command entry, reused for later clicks, and dropped
	 * in onPause.
	 */
	private VoiceCommandAppDialog voiceCommandDialog;
	private VideoPauseNoticeDialog videoPauseNoticeDialog;
	/**
	 * Read once in onCreate from R.string.file_timestamp_format, the same resource CameraSettings
	 * uses, so the file name previews follow the same pattern as the names the camera builds.
	 */
	private String timestampFormat;

	// 動画スナップショットを無効にするか
	private boolean snapshotDisabled = false;

	// 音量キーのズームを無効にするか
	private boolean zoomDisabled = false;

	/** 指定したキーで設定値を保存する。*/
	private void savePreference (final String key, final String value) {
		SharedPreferences prefs = optionFragment.getPreferenceScreen().getSharedPreferences();
		// commit() stores the value before returning; the voice_command_app key it is called with
		// has no branch in onSharedPreferenceChanged, so no summary changes after the write.
		prefs.edit().putString(key, value).commit();
	}

	/**
	 * Shows the save location relative to the DCIM folder name, e.g. a stored "Camera" gives the
	 * summary "DCIM/Camera"; an unset key gives "DCIM/".
	 */
	private void updateSaveDirectorySummary (SharedPreferences prefs) {
		String dirName = prefs.getString("save_directory_preference", "");
		String path
			= Environment.DIRECTORY_DCIM + "/" + dirName;
		Preference preference
			= optionFragment
				.findPreference("save_directory_preference");
		preference.setSummary(path);
	}

	/**
	 * Shows the raw stored quality string, such as "95", as the summary; an unset key leaves an
	 * empty summary.
	 */
	private void updateImageQualitySummary (SharedPreferences preferences) {
		String value
			= preferences.getString("image_quarity_preference", "");
		Preference prefImgQuality
			= optionFragment
				.findPreference("image_quarity_preference");
		prefImgQuality.setSummary(value);
	}

	/**
	 * Previews an image file name as the prefix plus the current time formatted with
	 * timestampFormat; the extension is not part of the preview, and the time is whatever it is
	 * when the summary is refreshed.
	 */
	private void updateImageFilePrefixSummary (SharedPreferences preferences) {
		SimpleDateFormat format
			= new SimpleDateFormat(timestampFormat);
		String exampleFileName
			= preferences.getString("image_file_prefix_preference", "")
			+ format.format(new Date());
		Preference preference
			= optionFragment
				.findPreference("image_file_prefix_preference");
		preference.setSummary("File name = " + exampleFileName);
	}

	/**
	 * Same preview as for images, built from the video prefix key.
	 */
	private void updateVideoFilePrefixSummary (SharedPreferences preferences) {
		SimpleDateFormat format
			= new SimpleDateFormat(timestampFormat);
		String exampleFileName
			= preferences.getString("video_file_prefix_preference", "")
			+ format.format(new Date());
		Preference preference
			= optionFragment
				.findPreference("video_file_prefix_preference");
		preference.setSummary("File name = " + exampleFileName);
	}

	/** カメラ画面の状態表示(バッテリ残量など)の設定のサマリーを更新する*/
	private void updateBatteryStateSummary (SharedPreferences preferences) {
		// The label and value are read from the ListPreference itself, not from the passed
		// SharedPreferences; getEntry is the label of the selected value.
		ListPreference prefBattery = (ListPreference)optionFragment
			.findPreference("battery_state_visibility");

		String summary = (String)prefBattery.getEntry();
		String value = prefBattery.getValue();
		// Value "-1" shows only the chosen label; any other value appends the extra explanation,
		// and each % is then doubled so it stays a literal percent sign if the summary is later
		// used as a format pattern.
		if (!value.equals("-1")) {
			summary += "\n" + getString(R.string.battery_state_visibility_summary);
			summary = summary.replaceAll("%", "%%");
		}
		prefBattery.setSummary(summary);
	}

	private void updateVolumeKeySummary (SharedPreferences preferences) {
		ListPreference prefVolumeKey = (ListPreference)optionFragment
			.findPreference("volume_key_action");

		String summary = (String)prefVolumeKey.getEntry();
		// The fixed explanation comes first and the selected label follows on the next line.
		summary = getString(R.string.volume_key_action_summary)
			+ "\n" + summary;
		prefVolumeKey.setSummary(summary);
	}

	/**
	 * Refreshes all six computed summaries from one SharedPreferences instance; called from
	 * onResume so values changed while the screen was away are shown.
	 */
	private void updateSummaries () {
		SharedPreferences prefs = optionFragment
			.getPreferenceScreen()
			.getSharedPreferences();
		updateSaveDirectorySummary(prefs);
		updateImageQualitySummary(prefs);
		updateImageFilePrefixSummary(prefs);
		updateVideoFilePrefixSummary(prefs);
		updateBatteryStateSummary(prefs);
		updateVolumeKeySummary(prefs);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is set before the fragment is added, so the preference views are inflated with
		// ThemePreference.
		setTheme(R.style.ThemePreference);

		timestampFormat = getString(R.string.file_timestamp_format);
		optionFragment = new OptionPreferenceFragment();
		FragmentManager fragmentManager = getFragmentManager();
		// The transaction runs later rather than inside commit(), so optionFragment's preferences
		// are not looked up here but only from onResume on.
		fragmentManager
			.beginTransaction()
			.replace(android.R.id.content, optionFragment)
			.commit();

		// Both flags come from the launching intent and only take effect in onResume, which locks
		// the snapshot switch and swaps the volume key choices.
		snapshotDisabled = getIntent().getBooleanExtra(
			"disable_snapshot", false);

		zoomDisabled = getIntent().getBooleanExtra(
			"disable_zoom", false);
	}

	@Override
	protected void onPause () {
		super.onPause();
		SharedPreferences prefs = optionFragment
			.getPreferenceScreen().getSharedPreferences();
		// Pairs with the registration in onResume so no change callbacks arrive while the screen
		// is paused.
		prefs.unregisterOnSharedPreferenceChangeListener(this);


		// 表示中のダイアログを閉じる。
		if (voiceCommandDialog != null) {
			voiceCommandDialog.dismiss();
			// The fragment is removed from the manager as well as dismissed, and the reference is
			// dropped, so no dialog fragment is left to be restored.
			FragmentManager fragmentManager = getFragmentManager();
			fragmentManager
				.beginTransaction()
				.remove(voiceCommandDialog)
				.commit();
			voiceCommandDialog = null;
		}

		if (videoPauseNoticeDialog != null) {
			videoPauseNoticeDialog.dismiss();
			FragmentManager fragmentManager = getFragmentManager();
			fragmentManager
				.beginTransaction()
				.remove(videoPauseNoticeDialog)
				.commit();
			videoPauseNoticeDialog = null;
		}
		// Any pause ends the settings screen, so the next visit starts with a new activity and
		// fragment.
		finish();
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Only the voice_command_app preference is handled, and returning true reports every click
		// as handled.
		if (preference.getKey().equals("voice_command_app")) {
			if (voiceCommandDialog == null) {
				voiceCommandDialog = new VoiceCommandAppDialog();
			}
			voiceCommandDialog.show(getFragmentManager(), "AlertDialog");
		}
		return true;
	}

	/** 設定値の利用するためのデータ構造を保持。*/
	public static class CameraSettings {
		private String saveDirectory;
		private int imageQuality;
		private String imageFilePrefix;
		private String videoFilePrefix;
		private String shutterSound;
		private boolean videoSnapshotEnabled;
		private boolean batterySaveMode;
		private boolean videoPauseEnabled;
		private boolean ghostImageVisible;
		private int batteryStateVisibility;
		private boolean screenBrightnessVisible;
		private boolean verticalLevelVisible;
		private String compassType;
		private String volumeKeyAction;
		private String voiceCommandApp;
		private boolean finishByDoubleBack;
		private String directoryHash;
		private String timestampFormat;

		private CameraSettings () { }

		/**
		 * Reads only the voice command package, defaulting to this app's own package name when
		 * none has been chosen.
		 */
		public static String getVoiceCommandApp(Context context) {
			SharedPreferences prefs
				= PreferenceManager.getDefaultSharedPreferences(context);
			return prefs.getString(
				"voice_command_app", context.getPackageName());
		}

		/**
		 * Reads each key with its default. Image quality and battery state visibility are stored
		 * as strings and parsed with Integer.valueOf, so they must hold decimal integers, e.g. the
		 * defaults "95" and "-1" become 95 and -1.
		 */
		public static CameraSettings load(Context context) {
			CameraSettings settings = new CameraSettings();
			SharedPreferences prefs
				= PreferenceManager.getDefaultSharedPreferences(context);
			settings.saveDirectory
				= prefs.getString("save_directory_preference", "Camera");
			settings.imageQuality
				= Integer.valueOf(prefs.getString("image_quarity_preference", "95"));
			settings.imageFilePrefix
				= prefs.getString("image_file_prefix_preference", "");
			settings.videoFilePrefix
				= prefs.getString("video_file_prefix_preference", "");
			settings.shutterSound
				= prefs.getString("shutter_sound_preference", "default");
			settings.videoSnapshotEnabled
				= prefs.getBoolean("video_snapshot_preference", true);
			settings.videoPauseEnabled
				= prefs.getBoolean("video_pause_enabled", false);
			settings.ghostImageVisible
				= prefs.getBoolean("ghost_image_visibility", true);
			settings.batterySaveMode
				= prefs.getBoolean("save_battery_mode", false);
			settings.voiceCommandApp
				= prefs.getString("voice_command_app", context.getPackageName());
			settings.batteryStateVisibility
				= Integer.valueOf(prefs.getString("battery_state_visibility", "-1"));
			settings.screenBrightnessVisible
				= prefs.getBoolean("screen_brightness_visibility", false);
			settings.verticalLevelVisible
				= prefs.getBoolean("vertical_level_visibility", false);
			settings.compassType
				= prefs.getString("compass_type", "0");
			settings.finishByDoubleBack
				= prefs.getBoolean("finish_camera_by_double_back", false);
			settings.volumeKeyAction
					= prefs.getString("volume_key_action", "0");

			Resources resources = context.getResources();
			settings.timestampFormat
				= resources.getString(R.string.file_timestamp_format);
			// The media store's bucket id: the hash of the lowercased full folder path.
			settings.directoryHash = String.valueOf((MediaSaver.baseDirectory
				+ "/" + settings.saveDirectory).toLowerCase().hashCode());
			return settings;
		}

		public String getSaveDirectory() {
			return saveDirectory;
		}

		/**
		 * Encoder 2 gets ".mp4" and any other value gets ".3gp"; e.g. prefix "VID_" with encoder 2
		 * gives "VID_" + timestamp + ".mp4". The timestamp is the time of this call.
		 */
		public String buildVideoFileName(int videoEncoder) {
			SimpleDateFormat format = new SimpleDateFormat(timestampFormat);
			String timestamp = format.format(new Date());
			String fileExt;
			if (videoEncoder == 2) {
                fileExt = ".mp4";
            } else {
				fileExt = ".3gp";
			}
			return videoFilePrefix + timestamp + fileExt;
		}

		/**
		 * Calls buildVideoFileName afresh, so the path carries its own timestamp; a name and a
		 * path built by separate calls can differ.
		 */
		public String buildVideoPath(int videoEncoder) {
			return MediaSaver.baseDirectory
					+ "/" + saveDirectory + "/"
					+ buildVideoFileName(videoEncoder);
		}

		public int getImageQuality() {
			return imageQuality;
		}

		/**
		 * Prefix, then the current timestamp, then ".jpg"; with an empty prefix the name is just
		 * the timestamp.
		 */
		public String buildImageFileName() {
			SimpleDateFormat format = new SimpleDateFormat(timestampFormat);
			String timestamp = format.format(new Date());
			return imageFilePrefix + timestamp + ".jpg";
		}

		/**
		 * Like buildVideoPath, this takes a fresh timestamp on each call.
		 */
		public String buildImagePath() {
			return MediaSaver.baseDirectory
					+ "/" + saveDirectory + "/"
					+ buildImageFileName();
		}

		public String getDirectoryHash() {
			return directoryHash;
		}

		public String getShutterSound() {
			return shutterSound;
		}

		public boolean isVideoSnapshotEnabled() {
			return videoSnapshotEnabled;
		}

		public boolean isBatterySaveMode() {
			return batterySaveMode;
		}

		public boolean isVideoPauseEnabled() {
			return videoPauseEnabled;
		}

		public boolean isFinishByDoubleBack () {
			return finishByDoubleBack;
		}

		public boolean isGhostImageVisible() {
			return ghostImageVisible;
		}

		public int getBatteryStateVisibility() {
			return batteryStateVisibility;
		}

		public boolean isScreenBrightnessVisible() {
			return screenBrightnessVisible;
		}

		public boolean isVerticalLevelVisible() {
			return verticalLevelVisible;
		}

		public String getVolumeKeyAction() {
			return volumeKeyAction;
		}

		public String getCompassType() {
			return compassType;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Summaries are rebuilt before listening starts, so changes made while paused are shown;
		// afterwards onSharedPreferenceChanged keeps them current.
		updateSummaries();
		SharedPreferences prefs = optionFragment
				.getPreferenceScreen().getSharedPreferences();
		prefs.registerOnSharedPreferenceChangeListener(this);

		// Below Jelly Bean the video pause switch is locked and its summary explains why; its
		// stored value is not changed here.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			SwitchPreference videoPausePref
				= (SwitchPreference)optionFragment.findPreference("video_pause_enabled");
			videoPausePref.setEnabled(false);
			videoPausePref.setSummary(
				R.string.video_pause_enabled_summary_disabled);
		}

		Preference ghostImageVisibilityPref
			= optionFragment.findPreference("ghost_image_visibility");
		SwitchPreference videoPausePref
			= (SwitchPreference)optionFragment.findPreference("video_pause_enabled");
		// Ghost image visibility depends on video pause: it is greyed out while that switch is
		// off, matching what onSharedPreferenceChanged does on later toggles.
		if (!videoPausePref.isChecked()) {
			ghostImageVisibilityPref.setEnabled(false);
		}

		// When the caller marked snapshots as unavailable, the switch is forced off and locked,
		// with a summary saying so.
		if (snapshotDisabled) {
			SwitchPreference videoSnapshotPref = (SwitchPreference)
				optionFragment.findPreference("video_snapshot_preference");
			videoSnapshotPref.setEnabled(false);
			videoSnapshotPref.setChecked(false);
			videoSnapshotPref.setSummary(R.string.video_snapshot_disabled_summary);
		}
		// Without zoom, the volume key list gets entries that leave zoom out, and its summary is
		// rebuilt from the new labels.
		if (zoomDisabled)	{
			ListPreference prefVolumeKey
					= (ListPreference)optionFragment.findPreference("volume_key_action");

			prefVolumeKey.setEntries(R.array.volume_key_action_entries_no_zoom);
			prefVolumeKey.setEntryValues(R.array.volume_key_action_entryvalues_no_zoom);
			updateVolumeKeySummary(prefs);
		}
	}

	@Override
	public void onSharedPreferenceChanged(
		SharedPreferences preferences, String key) {
		// Each key refreshes only its own summary; the keys with no computed summary take an empty
		// branch, and keys not listed are ignored.
		if (key.equals("save_directory_preference")) {
			updateSaveDirectorySummary(preferences);
		} else if (key.equals("image_quarity_preference")) {
			updateImageQualitySummary(preferences);
		} else if (key.equals("image_file_prefix_preference")) {
			updateImageFilePrefixSummary(preferences);
		} else if (key.equals("video_file_prefix_preference")) {
			updateVideoFilePrefixSummary(preferences);
		} else if (key.equals("shutter_sound_preference")) {
			// サマリーの更新は不要
		} else if (key.equals("video_snapshot_preference")) {
			// サマリーの更新は不要
		} else if (key.equals("save_battery_mode")) {
			// サマリーの更新は不要
		} else if (key.equals("battery_state_visibility")) {
			updateBatteryStateSummary(preferences);
		} else if (key.equals("video_pause_enabled")) {
			SwitchPreference videoPausePref
				= (SwitchPreference)optionFragment.findPreference("video_pause_enabled");

			Preference ghostImageVisibilityPref
				= optionFragment.findPreference("ghost_image_visibility");
			// Switching video pause on shows the notice dialog and enables the ghost image option;
			// the dialog is created once and told which fragment holds the switch. Switching it
			// off only disables that option.
			if (videoPausePref.isChecked()) {
				if (videoPauseNoticeDialog == null) {
					videoPauseNoticeDialog = new VideoPauseNoticeDialog();
					videoPauseNoticeDialog.setSettingsFragment(optionFragment);
				}
				videoPauseNoticeDialog.show(getFragmentManager(), "NoticeDialog");
				ghostImageVisibilityPref.setEnabled(true);
			} else {
				ghostImageVisibilityPref.setEnabled(false);
			}
		} else if (key.equals("volume_key_action")) {
			updateVolumeKeySummary(preferences);
		}
	}

	/**
	 * Notice shown when video pause is turned on; OK just closes it, while cancelling turns the
	 * switch back off through settingsFragment.
	 */
	public static class VideoPauseNoticeDialog extends DialogFragment
			implements DialogInterface.OnClickListener {

		/**
		 * Set only through setSettingsFragment, so an instance the framework recreates has it
		 * null, which onStart handles.
		 */
		private OptionPreferenceFragment settingsFragment;

		private Dialog buildDialog() {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
			dialogBuilder.setTitle(R.string.video_pause_notice_dialog_title)
				.setMessage(R.string.video_pause_notice_dialog_message)
				.setPositiveButton(R.string.dialog_ok, this);
			return dialogBuilder.create();
		}

		public void setSettingsFragment(OptionPreferenceFragment fragment) {
			settingsFragment = fragment;
		}

		// キャンセルされたら動画の一時停止を無効に戻す
		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);

			// Storing the unchecked switch lands in the video_pause_enabled branch of
			// onSharedPreferenceChanged, which disables the ghost image option again.
			SwitchPreference videoPausePref
				= (SwitchPreference)settingsFragment.findPreference("video_pause_enabled");
			videoPausePref.setChecked(false);
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return buildDialog();
		}

		@Override
		public void onStart() {
			super.onStart();

			// A dialog recreated by the framework is built with the no-argument constructor and
			// has no fragment reference, so it closes itself, since onCancel needs that reference.
			if (settingsFragment == null) {
				dismiss();
				return;
			}
		}
	}

	public static class VoiceCommandAppDialog extends DialogFragment {
		private Dialog buildDialog() {
			// Lists, by label, the activities that answer the voice command intent; tapping one
			// saves its package name under voice_command_app.
			final PackageManager pm = getActivity().getPackageManager();
			List<ResolveInfo> apps = pm.queryIntentActivities(
				new Intent("android.intent.action.VOICE_COMMAND"),
				PackageManager.MATCH_DEFAULT_ONLY);

			// items[i] and apps.get(i) share an index, which the click handler relies on to map
			// the tapped row back to a package.
			String[] items = new String[apps.size()];
			for (int i = 0; i < apps.size(); ++i) {
				CharSequence label = apps.get(i).loadLabel(pm);
				items[i] = (String)label;
			}

			AlertDialog.Builder dialogBuilder
				= new AlertDialog.Builder(getActivity());
			dialogBuilder.setTitle(R.string.select_voice_command_app)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String packageName = "";
						// An index outside the list saves an empty package name.
						if (which < apps.size()) {
							packageName
								= apps.get(which).activityInfo.packageName;
						}
						((CameraPreferenceActivity)getActivity())
							.savePreference("voice_command_app", packageName);
					}
				});
			return dialogBuilder.create();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return buildDialog();
		}
	}

	/**
	 * Loads option_preference and restricts both file prefix fields; it must be hosted by
	 * CameraPreferenceActivity, because it casts its activity to register the voice command click
	 * listener.
	 */
	public static class OptionPreferenceFragment extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.option_preference);

			EditTextPreference prefImageFilePrefix
					= (EditTextPreference) findPreference("image_file_prefix_preference");
			configureFilePrefixInput(prefImageFilePrefix.getEditText());

			EditTextPreference prefVideoFilePrefix
					= (EditTextPreference) findPreference("video_file_prefix_preference");
			configureFilePrefixInput(prefVideoFilePrefix.getEditText());

			Preference pref = findPreference("voice_command_app");
			pref.setOnPreferenceClickListener((CameraPreferenceActivity)getActivity());
		}

		/**
		 * Limits a prefix field to one line of plain text, with no suggestions and at most 128
		 * characters.
		 */
		private static void configureFilePrefixInput(EditText filePrefixEdit) {
			filePrefixEdit.setMaxLines(1);
			filePrefixEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

			// ファイル名に使えない文字を含む入力は受け付けない
			InputFilter prohibitionFilter = new InputFilter() {
				@Override
				public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
					String input = source.toString();
					// Each inserted chunk is checked as a whole: if it contains any character from
					// the bracket class, such as /, \, :, *, ? or a double quote, the entire chunk
					// becomes empty, so pasting "a/b" inserts nothing.
					if (input.matches("^.*[(\\\\|/|:|\\*|?|\"|<|>|\\|)].*$")) {
						return "";
					}
					return source;
				}
			};

			// Filters run in array order, so chunks with forbidden characters are rejected before
			// the 128-character limit trims what remains.
			InputFilter lengthFilter = new InputFilter.LengthFilter(128);
			filePrefixEdit.setFilters(new InputFilter[] { prohibitionFilter, lengthFilter });
		}
	}
}
