/*
 * Shows one bundled HTML page in a WebView, choosing the file from the "ext_page" extra and the
 * folder from the current locale.
 */
package com.dalsatro.remotecamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.Locale;

public class WebviewActivity extends Activity {
	private WebView webView;
	private String pageUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_activity_layout);
		webView = (WebView) findViewById(R.id.webView);

		Locale locale = getResources().getConfiguration().locale;
		Intent intent = getIntent();
		String targetPage = intent.getStringExtra("ext_page");
		// An unknown or missing page name leaves the name empty, so the URL points at the language
		// folder itself.
		String fileName = "";
		if ("help".equals(targetPage)) {
			fileName = "camera_help.html";
		}  else if ("license".equals(targetPage)) {
			fileName = "license.html";
		} else if ("about".equals(targetPage)) {
			fileName = "about.html";
		}
		// Only ja_JP and plain ja use the Japanese pages; any other locale, including Japanese
		// with another country, gets the English ones.
		if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) {
			pageUrl = "file:///android_asset/html/ja/" + fileName;
		} else {
			pageUrl = "file:///android_asset/html/en/" + fileName;
		}
		webView.loadUrl(pageUrl);
	}
}
