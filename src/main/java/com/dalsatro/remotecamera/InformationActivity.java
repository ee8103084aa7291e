/*
 * Shows an app information screen built from appinfo_preference and turns clicks on its entries
 * into actions. These actions open the website or privacy policy in a viewer, show the license
 * page in WebviewActivity, or show a mail dialog. Click listeners and the version summary are set
 * in onResume, after the fragment transaction from onCreate has run, and onPause tears down any
 * open mail dialog.
 */
package com.dalsatro.remotecamera;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

public class InformationActivity
	extends Activity
	implements Preference.OnPreferenceClickListener {

	private AppInfoPreferenceFragment appInfoFragment;
	private MailDialogFragment mailDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.ThemePreference);

		appInfoFragment = new AppInfoPreferenceFragment();
		FragmentManager fragmentManager = getFragmentManager();
		fragmentManager
				.beginTransaction()
				.replace(android.R.id.content, appInfoFragment)
				.commit();
	}

	/**
	 * Creates the dialog once and reuses it until onPause clears it.
	 */
	private void showMailDialog () {
		if (mailDialog == null) {
			mailDialog = new MailDialogFragment();
		}
		mailDialog.show(getFragmentManager(), "MailDialog");
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (mailDialog != null) {
			mailDialog.dismiss();
			// The fragment is removed as well as dismissed, so no mail dialog is restored later
			// and the next click builds a fresh one.
			getFragmentManager().beginTransaction().remove(mailDialog).commit();
			mailDialog = null;
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		if (key.equals("info_website")) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(getString(R.string.app_website_url)));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} else if (key.equals("info_mail")) {
			showMailDialog();
		} else if (key.equals("info_license")) {
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), WebviewActivity.class);
			intent.putExtra("ext_page", "license");
			startActivity(intent);
		} else if (key.equals("privacy_policy")) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(getString(R.string.privacy_policy)));
			startActivity(intent);
		}
		// Returning false reports the click as unhandled, so the preference's default click
		// handling still runs after the action.
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		Context context = getApplicationContext();
		String version = CameraApp.getVersionName(context);
		Preference pref = appInfoFragment.findPreference("info_appname");
		// e.g. a version name "1.2" shows as "Version 1.2".
		pref.setSummary("Version " + version);

		appInfoFragment.findPreference("info_website").setOnPreferenceClickListener(this);
		appInfoFragment.findPreference("info_mail").setOnPreferenceClickListener(this);
		appInfoFragment.findPreference("info_license").setOnPreferenceClickListener(this);
		appInfoFragment.findPreference("privacy_policy").setOnPreferenceClickListener(this);
	}

	public static class AppInfoPreferenceFragment extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.appinfo_preference);
		}
	}

	public static class MailDialogFragment extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new MailDialogContent(getActivity());
		}
	}
}
