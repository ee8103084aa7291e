/*
 * Checks which asset page WebviewActivity loads for each "ext_page" value and locale, reading the
 * URL through the WebView's shadow.
 */
package com.dalsatro.remotecamera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest {

	/**
	 * Starts a fresh activity for the page name and returns the last URL its WebView was asked to
	 * load.
	 */
	private static String open(String page) {
		Intent intent = new Intent().putExtra("ext_page", page);
		WebviewActivity activity = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
		WebView webView = activity.findViewById(R.id.webView);
		return shadowOf(webView).getLastLoadedUrl();
	}

	@Test
	public void eachPageLoadsItsEnglishFileAndAnUnknownPageTheFolder() {
		// The help page maps to camera_help.html, the others to their own names; an unknown name
		// loads only the language folder.
		assertEquals("file:///android_asset/html/en/camera_help.html", open("help"));
		assertEquals("file:///android_asset/html/en/license.html", open("license"));
		assertEquals("file:///android_asset/html/en/about.html", open("about"));
		assertEquals("file:///android_asset/html/en/", open("nothing"));
	}

	@Test
	@Config(qualifiers = "ja-rJP")
	public void japanLocaleLoadsTheJapanesePage() {
		assertEquals("file:///android_asset/html/ja/license.html", open("license"));
	}

	@Test
	@Config(qualifiers = "fr-rFR")
	public void otherLocalesLoadTheEnglishPage() {
		assertEquals("file:///android_asset/html/en/about.html", open("about"));
	}
}
