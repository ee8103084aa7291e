/*
 * Abstract helper that holds an Activity and does activity work through it. The concrete methods
 * forward straight to the activity, while the abstract ones, most with a 2 suffix, are hooks a
 * subclass fills for lifecycle, key, touch and focus events. It also implements
 * CameraActivityBase.BatteryLevelListener and writes a version number into saved state.
 */
package com.dalsatro.remotecamera.camera;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.dalsatro.remotecamera.b.AppLog;

import java.io.File;

public abstract class CameraActivityHelper implements
		CameraActivityBase.BatteryLevelListener {
	/**
	 * Kept for the helper's whole life; every forwarding method goes through it.
	 */
	protected Activity activity;
	public CameraActivityHelper(Activity activity) {
		this.activity = activity;
	}
	/**
	 * Returns the current sticky Intent matching the filter, or null; the receiver must later go
	 * to unregisterReceiver2 on the same activity.
	 */
	public Intent registerReceiver2(BroadcastReceiver r,IntentFilter f) {
		return activity.registerReceiver(r, f);
	}
	public View findViewById2(int resId) {
		return activity.findViewById(resId);
	}
	protected abstract boolean onResume2();
	public void setResult(int a, Intent b) {
		activity.setResult(a, b);
	}
	public void unregisterReceiver2(BroadcastReceiver r) {
		activity.unregisterReceiver(r);
	}
	public abstract void onWindowFocusChanged2(boolean b);
	public abstract void onUserInteraction2();
	public void startActivity2(Intent i) {
		activity.startActivity(i);
	}

	/**
	 * Writes parcel_version 1; restoreState reads the same key back.
	 */
	protected void saveState(Bundle bundle) {
		bundle.putInt("parcel_version", 1);
	}
	protected void restoreState(Bundle bundle) {
		// Logs -1 when the bundle was saved without the version key.
		AppLog.info("RemoteShutter", "onRestoreInstanceState version:"
				+ bundle.getInt("parcel_version", -1));
	}
	public abstract boolean onKeyDown2(int a, KeyEvent e);
	public abstract boolean onKeyUp2(int a, KeyEvent e);
	public abstract boolean onBackPressed2();
	public abstract boolean onBackKey(KeyEvent event);
	public abstract boolean onTouchEvent(MotionEvent event);
	public void setContentView2(int a) {
		activity.setContentView(a);
	}
	protected abstract void onPause2();
	protected abstract void onStop2();
	protected abstract void onDestroy2();
	protected abstract void onCreate2();
	public String getString2(int a) {
		return activity.getString(a);
	}
	protected abstract void onNewIntent2(Intent i);
	/**
	 * Sets only the result code, with no data Intent; the activity keeps running until finish2 is
	 * called.
	 */
	public void finishWithResult(int result) {
		activity.setResult(result);
	}
	public Activity getActivity2() {
		return activity;
	}
	public File getFilesDir2() {
		return activity.getFilesDir();
	}
	/**
	 * The application context outlives this activity, for work that must not hold on to the
	 * activity.
	 */
	public Context getAppContext() {
		return activity.getApplicationContext();
	}
	public int getRequestedOrientation() {
		return activity.getRequestedOrientation();
	}
	public Resources getResources() {
		return activity.getResources();
	}
	public Intent getIntent2() {
		return activity.getIntent();
	}
	public boolean isFinishing2() {
		return activity.isFinishing();
	}
	public void sendBroadcast(Intent it) {
	      activity.sendBroadcast(it);
	}
	public void finish2() {
		activity.finish();
	}
	public Window getWindow() {
		return activity.getWindow();
	}
	
}
