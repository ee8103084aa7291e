/*
 * Walks the user through tutorial pages in a ViewFlipper. It records, under key "p6" in a private
 * preferences file whose name comes from TimeFormatter.decodeCodes, that the tutorial has been
 * seen. Leaving through the camera or help button stores that flag, and once it is false onResume
 * closes the tutorial straight away.
 */
package com.dalsatro.remotecamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ViewFlipper;

import com.dalsatro.remotecamera.camera.CameraActivityBase;
import com.dalsatro.remotecamera.camera.TimeFormatter;

public class TutorialActivity extends Activity implements View.OnClickListener {
	private ViewFlipper viewFlipper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial_layout);

		viewFlipper = (ViewFlipper) findViewById(R.id.fiewFlipper);
		// Pages advance only on button clicks.
		viewFlipper.setAutoStart(false);

		View button = findViewById(R.id.goto_basic_operation);
		button.setOnClickListener(this);

		button = findViewById(R.id.goto_more_information);
		button.setOnClickListener(this);

		button = findViewById(R.id.open_camera);
		button.setOnClickListener(this);

		button = findViewById(R.id.open_help);
		button.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		SharedPreferences sharedPref
				= getSharedPreferences(TimeFormatter.decodeCodes(CameraActivityBase.prefNameCodes, 3), Context.MODE_PRIVATE);

		// チュートリアル表示済みなら閉じる
		boolean showAtStartup = sharedPref.getBoolean("p6", true);
		// On first run the key is absent and defaults to true, so the tutorial stays. Once
		// openCamera or openHelpPage has stored false, coming back here, e.g. from the help page,
		// closes it.
		if (!showAtStartup) {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		int displayedIndex = viewFlipper.getDisplayedChild();
		// Back only steps to the previous page and does nothing on the first page, since the
		// default back handling is never called.
		if (displayedIndex > 0) {
			viewFlipper.showPrevious();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.goto_basic_operation:
			viewFlipper.showNext();
			break;

		case R.id.goto_more_information:
			viewFlipper.showNext();
			break;

		case R.id.open_camera:
			finish();
			// finish comes first, then openCamera stores the flag, starts the camera and calls
			// finish again.
			openCamera();
			break;

		case R.id.open_help:
			openHelpPage();
			break;
		}
	}

	private void openCamera() {
		SharedPreferences sharedPref
				= getSharedPreferences(TimeFormatter.decodeCodes(CameraActivityBase.prefNameCodes, 3), Context.MODE_PRIVATE);

		sharedPref.edit().putBoolean("p6", false).commit();

		Intent intent = new Intent(MediaStore.INTENT_ACTION_VIDEO_CAMERA);
		intent.setClass(getApplicationContext(), CameraActivityBase.class);
		// Opens the camera activity through the video camera action with ":camera_mode" set to
		// "3"; FORWARD_RESULT passes on to the camera any result requested of this activity.
		intent.putExtra(":camera_mode", "3");

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		startActivity(intent);
		finish();
	}

	private void openHelpPage() {
		SharedPreferences sharedPref
				= getSharedPreferences(TimeFormatter.decodeCodes(CameraActivityBase.prefNameCodes, 3), Context.MODE_PRIVATE);

		sharedPref.edit().putBoolean("p6", false).commit();

		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), WebviewActivity.class);
		intent.putExtra("ext_page", "help");
		// Unlike openCamera, this keeps the tutorial open underneath; onResume closes it when the
		// user comes back, because the flag is now false.
		startActivity(intent);
	}
}
