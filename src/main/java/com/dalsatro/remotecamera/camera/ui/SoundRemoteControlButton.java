/*
 * Compound control that inflates its layout, holding a setting button and an RmsView, and forwards
 * clicks on either to a ButtonListener. setState maps a state number to whether the setting button
 * is visible and how rmsView draws: graph on or off, alpha, and the over-border point always off.
 * rmsView is exposed through getRmsView.
 */
package com.dalsatro.remotecamera.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.dalsatro.remotecamera.R;

public class SoundRemoteControlButton extends LinearLayout implements View.OnClickListener{
	// 外部接口
	private ButtonListener listener;
	// 画面モジュール
	private RmsView rmsView;
	private ImageButton settingButton;

	/**
	 * コンストラクタ
	 */
	public SoundRemoteControlButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		// レイアウはxmlからを読み込み
		LayoutInflater.from(context).inflate(R.layout.remote_control_button,
				this);

		// 画面モジュールをロード
		bindViews();
	}

	/**
	 * コントローラボタンのViewのロード
	 */
	private void bindViews() {
		// Both views come from remote_control_button, which the constructor inflates into this
		// layout before bindViews runs.
		settingButton = (ImageButton) findViewById(R.id.settingButton);
		rmsView = (RmsView) findViewById(R.id.rmsView);

		// lisnerの登録
		settingButton.setOnClickListener(this);

		rmsView.setOnClickListener(this);
	}

	/**
	 * rmsviewをgetする
	 */
	public RmsView getRmsView() {
		return rmsView;
	}

	/**
	 * コントローラボタンのクリック
	 */
	@Override
	public void onClick(View v) {
		if (listener != null) {
			// Views are matched by identity; a click with no listener set is dropped.
			if (v == settingButton) {
				listener.onViewClick(settingButton);
			} else if (v == rmsView) {
				// 外部に公表
				listener.onRmsViewClick(rmsView);
			}
		}
	}

	/**
	 * 背景画像を設定
	 */
	public void setBackgroundDrawable(int resId) {
		// Sets the background of rmsView, not of this layout; this overload takes a resource id.
		rmsView.setBackgroundResource(resId);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Only the setting button changes; this layout's own enabled flag and rmsView are left as
		// they are.
		settingButton.setEnabled(enabled);
	}

	/**
	 * リスナーの設定
	 */
	public void setRemoteControlButtonListener(ButtonListener listener){
		this.listener = listener;
	}

	/**
	 * コントローラボタンの状態を変更
	 */
	public void setState(int state) {
		// 音声スイッチボタンの状態変数の初期化
	    int alpha = 255,
	    		visibility = View.INVISIBLE;
	    boolean isSoundSwitchShow = false,
	    		isGraphShow = false;

	    // States 0 and 1 show the button without the graph, and 2 shows both. State 3 hides the
	    // button and the graph and sets alpha 128. Any other value keeps alpha 255, with no graph
	    // and the button hidden.
	    switch (state) {
            case 0:
            case 1:
            	isSoundSwitchShow = true;
            	isGraphShow = false;
                break;
            case 2:
            	isSoundSwitchShow = true;
            	// グラフを表示
            	isGraphShow = true;
            	break;
            case 3:
            	// 画面処理を無効にする
            	alpha = 128;
            	// グラフを非表示
            	isGraphShow = false;
            	break;
            }

	    // グラフを表示
    	rmsView.setIsShowGraph(isGraphShow);

	    // 上方の境界線を表示しない
	    rmsView.setIsShowOverBoderPoint(false);

    	// オパーティネスの変更
    	rmsView.setAlpha(alpha);

    	// 改めて音声バーを描画させる。
    	rmsView.invalidate();

    	if (isSoundSwitchShow) {
    		visibility = View.VISIBLE;
    	}

    	// スイッチボタンの表示
    	settingButton.setVisibility(visibility);
	}

	/**
	 * ボタンリスナー
	 */
	public interface ButtonListener {
        /**
         * ボタンのクリック
         * @param view
         */
		public void onViewClick(View view);
		/**
		 * 画像のクリック
		 * @param v
		 */
		public void onRmsViewClick(RmsView v);
	}

}
