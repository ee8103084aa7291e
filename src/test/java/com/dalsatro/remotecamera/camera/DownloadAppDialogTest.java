/*
 * Checks that the download dialog's button starts a view intent for the store page of a fixed
 * package and then dismisses the dialog.
 */
package com.dalsatro.remotecamera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.dalsatro.remotecamera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DownloadAppDialogTest {

	@Test
	public void downloadButtonOpensTheStorePageAndCloses() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DownloadAppDialog.DownloadAppDialogFragment fragment = new DownloadAppDialog.DownloadAppDialogFragment();
		fragment.show(activity.getFragmentManager(), "DownloadAppDialog");
		// Runs the pending show transaction now, so `getDialog` returns the created dialog.
		activity.getFragmentManager().executePendingTransactions();
		Dialog dialog = fragment.getDialog();

		dialog.findViewById(R.id.downloadButton).performClick();
		// Serves anything the click posted to the main looper before the started intent and the
		// dialog state are read.
		ShadowLooper.idleMainLooper();

		Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		// The expected store URI for the timelapse app's package.
		assertEquals("market://details?id=com.example.timelapseapp", started.getDataString());
		assertFalse(dialog.isShowing());
	}
}
