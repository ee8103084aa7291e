/*
 * Links three timelapse values, record time, lapse time and interval, using the current frame
 * rate. In mode 1 the user sets record and lapse times on two HmsPickers and the interval is
 * derived from them. In the other mode the user picks the interval on a SmallNumberPicker in steps
 * of 100, and the lapse time is derived from it. Every picker change runs recalculateInterval,
 * which updates the shared intervalMillis and then refreshLabels. setTimes seeds all values, and
 * the two set buttons report the interval, lapse time and mode to the listener.
 */
package com.dalsatro.remotecamera.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalsatro.remotecamera.R;
import com.dalsatro.remotecamera.camera.TimeFormatter;

public class TimelapseSettingPopup extends AbstractSettingPopup implements View.OnClickListener,
		HmsPicker.HmsPickerTimeChangeListener, SmallNumberPicker.OnValueChangedListener {

	/**
	 * 1 means the interval is derived from record and lapse times; any other value means the
	 * interval is picked and the lapse time is derived.
	 */
	private int mode = 1;
	private int frameRate = 30;

	private HmsPicker recordTimePicker;
	private HmsPicker lapseTimePicker;
	private Button autoSetButton;
	private Button manualSetButton;
	private TextView intervalText;
	private TextView timelapseText;
	private View lapseTimeLayout;
	private View intervalTextLayout;

	private View intervalPickerLayout;
	private SmallNumberPicker intervalNumberPicker;

	private TextView lapseTimeText;

	private String intervalFormat;
	private String lapseTimeFormat;

	/**
	 * Result of the last recalculation; 0 marks an invalid combination, and values below 500 block
	 * sending a setting.
	 */
	private long intervalMillis;

	private OnTimelapseSettingChangeListener listener;

	public TimelapseSettingPopup(Context context, AttributeSet attrs) {
		super(context, attrs);
		intervalFormat = context.getString(R.string.timelapse_popup_interval_format);
		lapseTimeFormat = context.getString(R.string.timelapse_popup_lapsetime_format);
	}

	@Override
	public void reset() {
	}

	/**
	 * Recomputes after swapping the visible rows, because each mode reads intervalMillis from a
	 * different picker.
	 */
	private void setMode(int mode) {
		this.mode = mode;
		if (this.mode == 1) {
			intervalPickerLayout.setVisibility(View.GONE);
			lapseTimeLayout.setVisibility(View.GONE);
			lapseTimePicker.setVisibility(View.VISIBLE);
			intervalTextLayout.setVisibility(View.VISIBLE);
		} else {
			intervalPickerLayout.setVisibility(View.VISIBLE);
			lapseTimeLayout.setVisibility(View.VISIBLE);
			lapseTimePicker.setVisibility(View.GONE);
			intervalTextLayout.setVisibility(View.GONE);
		}
		recalculateInterval();
	}

	/**
	 * In mode 1, manual set needs an interval of at least 500, and auto set also needs both times
	 * above zero. In mode 2 the lapse time is derived: recordTime 3600, interval 2000 and
	 * frameRate 30 give 3600000 / 2000 / 30 = 60. Auto set is enabled only when that result
	 * reaches 1000.
	 */
	private void refreshLabels() {
		if (mode == 1) {
			if (intervalMillis >= 500) {
				manualSetButton.setEnabled(true);
				long recordTime = recordTimePicker.getTime();
				long lapseTime = lapseTimePicker.getTime();
				if (recordTime > 0L && lapseTime > 0L) {
					autoSetButton.setEnabled(true);
				} else {
					autoSetButton.setEnabled(false);
				}
			} else {
				autoSetButton.setEnabled(false);
				manualSetButton.setEnabled(false);
			}
			if (intervalMillis > 0L) {
				intervalText.setText(String.format(intervalFormat, intervalMillis));
			} else {
				intervalText.setText(String.format(intervalFormat, 0));
			}
		} else {
			String lapseTime;
			long lapseTimeMs = 0L;
			long recordTime;
			recordTime = recordTimePicker.getTime();
			if (recordTime <= 0L || intervalMillis <= 0L) {
				lapseTime = "-";
			} else {
				autoSetButton.setEnabled(true);
				lapseTimeMs = recordTime * 1000L / intervalMillis / (long) frameRate;
				lapseTime = TimeFormatter.format(lapseTimeMs, false);
			}
			manualSetButton.setEnabled(true);
			if (lapseTimeMs >= 1000) {
				autoSetButton.setEnabled(true);
			} else {
				autoSetButton.setEnabled(false);
			}

			manualSetButton.setEnabled(true);
			lapseTimeText.setText(String.format(lapseTimeFormat, lapseTime));
		}
	}

	private void recalculateInterval() {

		int warningTextId;
		if (mode == 1) {
			// マニュアルコントロール
			long recordTime = recordTimePicker.getTime();
			long lapseTime = lapseTimePicker.getTime();
			// Zero times would divide by zero, so the interval is cleared and a warning is shown
			// instead.
			if (recordTime == 0L || lapseTime == 0L) {
				intervalMillis = 0;
				warningTextId = R.string.timelapse_popup_value_zero;
			} else if (recordTime < lapseTime) {
				intervalMillis = 0;
				warningTextId = R.string.timelapse_popup_below_length;
			} else {
				// Example: recordTime 3600, lapseTime 60 and frameRate 30 give 3600000 / 60 / 30 =
				// 2000, which is 500 or more, so the information text is shown.
				intervalMillis = (recordTime * 1000) / lapseTime / (long) frameRate;
				if (this.intervalMillis < 500) {
					warningTextId = R.string.timelapse_popup_short_interval;
				} else {
					warningTextId = R.string.timelapse_popup_information;
				}
			}
			timelapseText.setText(warningTextId);
		} else {
			// タイムラプス時間からのコントロール
			intervalMillis = intervalNumberPicker.getValue() * 100;
		}
		// In mode 2 the interval is the picker value times 100, so the range 5..200 becomes
		// 500..20000.
		refreshLabels();
	}

	/**
	 * The number picker is synced before setMode, because setMode recomputes intervalMillis from
	 * the active mode's picker, and mode 2 would otherwise read a stale value. Non-positive times
	 * give 0, which syncNumberPicker clamps to 5.
	 */
	public void setTimes(long recordTime, long lapseTime, int frameRate, int mode) {
		recordTimePicker.setTime(recordTime);
		lapseTimePicker.setTime(lapseTime);
		this.frameRate = frameRate;

		if (recordTime <= 0L || lapseTime <= 0L) {
			intervalMillis = 0L;
		} else {
			intervalMillis = (recordTime * 1000) / lapseTime / (long) this.frameRate;
		}
		syncNumberPicker();
		refreshLabels();
		setMode(mode);
	}

	public void setFrameRate(int frame_rate) {
		this.frameRate = frame_rate;
	}

	/**
	 * Inverse of the interval formula; it divides by intervalMillis, so callers need a nonzero
	 * interval.
	 */
	private long getLapseTimeFromRecordTime() {
		return recordTimePicker.getTime() * 1000 / intervalMillis / (long) frameRate;
	}

	@Override
	public void onTimeChanged(HmsPicker view, int hmsPicker, int seconds) {
		recalculateInterval();

	}

	@Override
	public void onValueChanged(SmallNumberPicker picker, int oldVal, int newVal) {
		// Example: old 25, new 26 sets 35; old 21, new 20 uses step 1 and sets 20. The limits 5
		// and 200 are kept as reached.
		int scrollStep = (newVal > 20 ? 10 : 1); // 20より大きい数値はステップ幅を10倍に
		if (newVal == 5) {
			// 500msは許容
		} else if (newVal == 200) {
			// 20秒は許容
		} else {
			if (newVal < oldVal) {
				// 正方向のスクロール
				picker.setValue(oldVal - scrollStep);
			} else {
				// 負方向のスクロール
				picker.setValue(oldVal + scrollStep);
			}
		}
		recalculateInterval();
	}

	/**
	 * Clamps to 500..20000 and divides by 100 to fit the picker range 5..200 set in
	 * onFinishInflate; for example, 2345 becomes 23 and 0 becomes 5.
	 */
	public void syncNumberPicker() {
		int interval = (int) intervalMillis;
		if (interval < 500) {
			interval = 500;
		} else if (interval > 20000) {
			interval = 20000;
		}
		interval = interval / 100;
		intervalNumberPicker.setValue(interval);
	}

	@Override
	public void onClick(View v) {
		// Tapping the interval row switches to mode 2. Tapping the lapse-time row fills the lapse
		// picker from the derived value and returns to mode 1. Auto sends a lapse time, manual
		// sends 0, and nothing is sent below an interval of 500.
		int timelapseTime = 0;
		if (v == intervalTextLayout) {
			syncNumberPicker();
			setMode(2);
		} else if (v == lapseTimeLayout) {
			long time = getLapseTimeFromRecordTime();
			lapseTimePicker.setTime(time);
			setMode(1);
		} else {
			if (v == autoSetButton) {
				if (this.mode == 1) {
					timelapseTime = lapseTimePicker.getTime();
				} else {
					timelapseTime = (int) getLapseTimeFromRecordTime();
				}
			} else if (v == manualSetButton) {
				// 手動設定ではタイムラプス時間は0のまま
			}
			if (intervalMillis >= 500) {
				listener.onSettingChanged(intervalMillis, timelapseTime, this.mode);
			}
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		recordTimePicker = (HmsPicker) findViewById(R.id.recordTimePicker);
		lapseTimePicker = (HmsPicker) findViewById(R.id.lapseTimePicker);
		autoSetButton = (Button) findViewById(R.id.setAutoButton);
		manualSetButton = (Button) findViewById(R.id.setManualButton);
		intervalText = (TextView) findViewById(R.id.intervalText);
		timelapseText = (TextView) findViewById(R.id.timelapseText);
		lapseTimeLayout = (View) findViewById(R.id.lapseTimeLayout);
		intervalTextLayout = (View) findViewById(R.id.intervalTextLayout);
		intervalPickerLayout = (View) findViewById(R.id.intervalPickerLayout);
		intervalNumberPicker = (SmallNumberPicker) findViewById(R.id.intrevalTimePicker);
		intervalNumberPicker.setMinValue(5);
		intervalNumberPicker.setMaxValue(200);
		intervalNumberPicker.setOnValueChangedListener(this);
		lapseTimeText = (TextView) findViewById(R.id.lapseTimeText);
		intervalTextLayout.setOnClickListener(this);
		lapseTimeLayout.setOnClickListener(this);
		recordTimePicker.setOnHsmTimeChangeListener(this);
		lapseTimePicker.setOnHsmTimeChangeListener(this);
		autoSetButton.setOnClickListener(this);
		manualSetButton.setOnClickListener(this);

	}

	public void setOnTimelapseSettingChangeListener(OnTimelapseSettingChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Receives the interval, the lapse time (0 from the manual button) and the mode active when a
	 * set button was pressed.
	 */
	public interface OnTimelapseSettingChangeListener {

		public void onSettingChanged(long intervalMs, int timelapseTime, int mode);

	}

}
