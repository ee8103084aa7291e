/*
 * Popup for the sound trigger threshold. show pauses the shared CameraController, remembers
 * whether it was running, mirrors its threshold on a vertical seek bar and routes its level
 * updates to rmsView. hide detaches rmsView and restores the remembered running state. Moving the
 * bar writes the threshold straight to the controller and to the rmsView border.
 */
package com.dalsatro.remotecamera.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import com.dalsatro.remotecamera.R;
import com.dalsatro.remotecamera.camera.shutter.CameraController;
import com.dalsatro.remotecamera.camera.shutter.CameraProvider;

public class SoundRemoteControllerPopup extends DialogPopup implements View.OnClickListener , SeekBar.OnSeekBarChangeListener {
	// 音声制御インターフェース
	CameraController soundController;
	// コントローラの状態
	private boolean previousState = false;
	// コントローラのバー
	private VerticalSeekBar volumeBar;
	// 音声認識
	private RmsView rmsView;
	// スタート
	private Button startButton;

	/**
	 * コンストラクタ
	 */
	public SoundRemoteControllerPopup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void show(int param) {
		super.show(param);
		// 音声のコントローラーを取得
		soundController = (CameraController) CameraProvider.getInstance();

		// コントローラーの状態を保存
		previousState = soundController.isRunning();

		// 音声認識バーの状態
		int value = soundController.getThresholdDb();
		// Bar progress is 30 minus the threshold. With max 25 the bar covers thresholds from 30
		// (progress 0) down to 5 (progress 25); e.g. threshold 10 gives progress 20.
		// soundController is already set, so a changed progress here runs onProgressChanged, which
		// writes the threshold back.
		volumeBar.setProgress(30 - value);

		// 音声認識の画面モジュールを登録
		soundController.setListener(rmsView);

		// 音声のモジュールを無効にする
		soundController.setRunning(false);
	}

	@Override
	protected void hide(boolean shouldApply) {
		// The null check makes a second hide leave the controller untouched.
		if (soundController != null) {
			// 音声認識モジュールを非表示
			soundController.setListener((CameraController.CameraListener) null);

			// 状態を復元
			soundController.setRunning(previousState);

			soundController = null;
		}
		super.hide(shouldApply);
	}

	/**
	 * ポップアップスクリーンの操作
	 */
	@Override
	public void onClick(View v) {
		// 音声モジュールを有効にする
		// hide restores the saved state, so the module is enabled through it.
		previousState = true;

		hide(true);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		startButton = (Button) findViewById(R.id.startButton);
		volumeBar = (VerticalSeekBar) findViewById(R.id.rmsControlBar);
		rmsView = (RmsView) findViewById(R.id.rmsControlButton);

		// 音声認識のモジュールを設定
		rmsView.setIsShowGraph(true);
		rmsView.setIsShowOverBoderPoint(false);

		// 音声バーの設定
		volumeBar.setMax(25);
		// モジュールをイベントに登録
		volumeBar.setOnSeekBarChangeListener(this);
		// クリックイベントの設定
		startButton.setOnClickListener(this);
		// 非表示に設定
		startButton.setVisibility(View.GONE);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Ignored while the popup is not shown, since soundController is null then.
		if (soundController != null) {
			// 入力した値をコントローラに入力する
			int value = 30 - progress;
			soundController.setThresholdDb(value);

			// 音声認識画面の値を設定する
			rmsView.setBorder(value);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
