/*
 * SeekBar that draws and handles touch either rotated to vertical or in normal horizontal form,
 * with a shifted minimum and an optional value label. The superclass keeps a range starting at 0.
 * minOffset is added back in getProgress, getMax and getModProgress, and it is subtracted in
 * setMax and the touch path. In vertical mode, measurement, size and canvas are swapped or
 * rotated, and touches are turned into progress here with the listener called directly. In
 * horizontal mode the superclass handles touch and holds the listener.
 */
package com.dalsatro.remotecamera.camera.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.dalsatro.remotecamera.R;

/**
 * 縦置き/横置きのシークバー
 */
public class VerticalSeekBar extends SeekBar {

	/**
	 * Track drawable: a rounded fill whose width follows the drawable level, outlined by a 4 px
	 * rounded stroke over the full bounds.
	 */
	private static class ProgressDrawable extends Drawable {

		static int maxLevel = 10000;

		Paint fillPaint = new Paint();
		Paint strokePaint;
		int inset;

		public ProgressDrawable(int stroke_color, int fill_color, int inset) {
			fillPaint.setColor(fill_color);
			strokePaint = new Paint();
			strokePaint.setColor(stroke_color);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeWidth(4.0f);
			this.inset = inset;
		}

		@Override
		public void draw(Canvas canvas) {
			Rect bounds = getBounds();
			int level = getLevel();
			// Level runs 0..10000, so width 400 at level 5000 fills 200; past half, the fill is
			// shortened by inset.
			int width = bounds.width() * level / maxLevel;
			float radius = bounds.height() / 8.0f;
			if (level > maxLevel / 2) {
				width -= inset;
			}
			RectF progressBounds = new RectF(bounds.left, bounds.top, width + bounds.left, bounds.bottom);
			RectF outerBounds = new RectF(bounds.left, bounds.top, bounds.right, bounds.bottom);
			canvas.drawRoundRect(progressBounds, radius, radius, fillPaint);
			canvas.drawRoundRect(outerBounds, radius, radius, strokePaint);
		}

		@Override
		public void setAlpha(int a) {
			// Only the fill takes the alpha; the outline paint is left as set.
			fillPaint.setAlpha(a);
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}

		@Override
		public int getOpacity() {
			// getOpacity must return a PixelFormat constant; the rounded track leaves its corners
			// see-through.
			return PixelFormat.TRANSLUCENT;
		}

	}

	/** 最小値 */
	private int minOffset;

	/** 直前の値 */
	private int lastProgress = 0;

	/**
	 * Polynomial coefficients that map raw progress to the shown value; readAttributes sets them
	 * to the identity (linear 1, others 0).
	 */
	private float cubicCoef;
	private float quadCoef;
	private float linearCoef;
	private float constCoef;

	private boolean vertical = true;
	private boolean showValueText = false;

	private Paint textPaint;
	private Paint backgroundPaint;
	private OnSeekBarChangeListener changeListener;

	public VerticalSeekBar(Context context) {
		super(context);
		readAttributes(context, null);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		int backgroundColor = context.getResources().getColor(R.color.view_base_color);
		int textSize = 28;
		int minValue = 0;
		int textColor = Color.BLACK;
		if (attrs != null) {
			Resources res = context.getResources();
			String orientationString = attrs.getAttributeValue(null, "seekbar_orientation");
			if (orientationString != null && orientationString.equals("horizontal")) {
				vertical = false;
			}
			final int textSizeId = attrs.getAttributeResourceValue(null, "value_text_size", -1);
			if (textSizeId > -1) {
				textSize = res.getDimensionPixelSize(textSizeId);
			}
			final int textColorId = attrs.getAttributeResourceValue(null, "value_text_color", -1);
			if (textColorId > -1) {
				textColor = res.getColor(textColorId);
			}
			final int backgroundColorId = attrs.getAttributeResourceValue(null, "value_text_bk_color", -1);
			if (backgroundColorId > -1) {
				backgroundColor = res.getColor(backgroundColorId);
			}
			showValueText = attrs.getAttributeBooleanValue(null, "show_value_text", false);
			minValue = attrs.getAttributeIntValue(null, "min_value", 0);
		}
		setMin(minValue);
		cubicCoef = 0;
		quadCoef = 0;
		linearCoef = 1;
		constCoef = 0;

		textPaint = new Paint();
		textPaint.setColor(textColor);
		textPaint.setTextSize(textSize);
		textPaint.setTypeface(Typeface.MONOSPACE);

		backgroundPaint = new Paint();
		backgroundPaint.setColor(backgroundColor);
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setAlpha(255);

		this.setProgressDrawable(new ProgressDrawable(Color.BLACK, Color.WHITE, 0));
	}

	private void notifyStartTrackingTouch(SeekBar seekBar) {
		if (changeListener != null)
			changeListener.onStartTrackingTouch(seekBar);
	}

	private void notifyProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (changeListener != null)
			changeListener.onProgressChanged(seekBar, progress, fromUser);
	}

	private void notifyStopTrackingTouch(SeekBar seekBar) {
		if (changeListener != null)
			changeListener.onStopTrackingTouch(seekBar);
	}

	protected String formatValueText() {
		return String.format("%3d/%3d", getModProgress(), getMax());
	}

	@Override
	public int getMax() {
		return super.getMax() + minOffset;
	}

	@Override
	public int getMin() {
		return this.minOffset;
	}

	/**
	 * 実際のプログレスバーの動きと表示上の数値との補正値を算出します
	 * @return 変換後のプログレス値
	 */
	public int getModProgress() {
		// With identity coefficients this is raw progress plus the offset; for example, raw 40
		// with offset 10 gives 50, and anything above getMax is capped.
		int progress = super.getProgress();
		int newProgress = Math.round((progress * progress * progress) * cubicCoef + (progress * progress) * quadCoef
				+ progress * linearCoef + constCoef)
				+ minOffset;
		return newProgress > getMax() ? getMax() : newProgress;
	}

	@Override
	public synchronized int getProgress() {
		return super.getProgress() + this.minOffset;
	}

	@Override
	protected void onDraw(Canvas c) {
		if (vertical) {
			// After the rotation, canvas x runs from the bottom of the view up to its top, so the
			// horizontally drawn bar and label fill the view vertically.
			c.rotate(-90);
			c.translate(-getHeight(), 0);
		}
		super.onDraw(c);

		if (showValueText) {
			String progressText = formatValueText();
			Rect bounds = new Rect();
			this.getDrawingRect(bounds);
			Rect textBounds = new Rect();
			textPaint.getTextBounds(progressText, 0, progressText.length(), textBounds);
			int textSize = (int) textPaint.getTextSize();
			// The label sits textSize + 4 px from the corner, on a rounded background padded 4 px
			// around the measured text bounds.
			int textMarginLeft = textSize + 4;
			int textMarginTop = textSize + 4;
			int textLeft = textBounds.left + textMarginLeft - 4;
			int textTop = textBounds.top + textMarginTop - 4;
			RectF rectF = new RectF(textLeft, textTop, textLeft + textBounds.width() + 8, textTop + textBounds.height()
					+ 8);
			c.drawRoundRect(rectF, 4.0f, 4.0f, backgroundPaint);
			c.drawText(progressText, textMarginLeft, textMarginTop, textPaint);
		}
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (vertical) {
			// Measures with swapped specs and swaps the result back, so the superclass lays out a
			// horizontal bar along the view's height.
			super.onMeasure(heightMeasureSpec, widthMeasureSpec);
			setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (vertical) {
			// Passes swapped sizes to the superclass to match the swapped measurement.
			super.onSizeChanged(h, w, oldh, oldw);
		} else {
			super.onSizeChanged(w, h, oldw, oldh);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result = false;
		// Vertical touches are turned into progress here; when the bar is disabled, vertical
		// touches are not consumed.
		if (!vertical) {
			result = super.onTouchEvent(ev);
		} else if (this.isEnabled()) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				notifyStartTrackingTouch(this);
				setPressed(true);
				setSelected(true);
				break;
			case MotionEvent.ACTION_CANCEL:
				super.onTouchEvent(ev);
				setPressed(false);
				setSelected(false);
				break;
			case MotionEvent.ACTION_MOVE:
				super.onTouchEvent(ev);
				// Calculate the progress based on the current Y
				// position on the view
				int progress = getMax() - (int) ((getMax() - getMin()) * ev.getY() / getHeight());
				if (progress < getMin()) {
					progress = getMin();
				}
				if (progress > getMax()) {
					progress = getMax();
				}
				// The superclass holds the value less the minimum.
				setProgress(progress - minOffset);
				// lastProgress stops a move that lands on the same value from notifying again.
				if (progress != lastProgress) {
					lastProgress = progress;
					notifyProgressChanged(this, progress, true);
				}
				setPressed(true);
				setSelected(true);
				break;
			case MotionEvent.ACTION_UP:
				notifyStopTrackingTouch(this);
				setPressed(false);
				setSelected(false);
				break;
			}
			result = true;
		}
		return result;
	}

	/**
	 * ターゲットデータ表示の有効無効を設定します
	 * @param enable
	 */
	public void setIsShowValueText(boolean enable) {
		showValueText = enable;
	}

	/**
	 * 横方向/縦方向のオリエンテーションを設定します
	 * @param vertical
	 */
	public void setIsVertical(boolean vertical) {
		// In vertical mode the listener is removed from the superclass, because onTouchEvent calls
		// it directly and also forwards some events to the superclass.
		this.vertical = vertical;
		if (vertical) {
			super.setOnSeekBarChangeListener(null);
		} else {
			super.setOnSeekBarChangeListener(changeListener);
		}
	}

	@Override
	public void setMax(int max) {
		// Stores the limit less the offset, so getMax returns the value passed in.
		super.setMax(max - minOffset);
	}

	/**
	 * 最小値を設定します
	 * @param min 設定する最小値
	 */
	@Override
	public void setMin(int min) {
		// Reads the logical max under the old offset and reapplies it under the new one; for
		// example, super max 100, offset 0 and setMin(10) leave super max 90, with getMax still
		// 100.
		int max = getMax();
		minOffset = min;
		setMax(max);
	}

	/**
	 * 実際の値と一致するようにプログレス値を設定します
	 * @param progress
	 */
	public void setModProgress(int progress) {
		int max = getMax();
		int min = getMin();

		int modProgress = min;
		if (progress >= max) {
			modProgress = max;
		} else if (progress <= modProgress) {
			// The minimum is raw progress 0.
			modProgress = 0;
		} else {
			// Scans raw values 0..max-1 for the one whose polynomial value is nearest the target
			// less the offset; ties keep the smaller raw value.
			float minDist = Float.MAX_VALUE;
			int targetProgress = progress - minOffset;
			modProgress = 0;
			for (int i = 0; i < max; i++) {
				float dist = Math.abs(targetProgress
						- ((i * i * i) * cubicCoef + (i * i) * quadCoef + i * linearCoef + constCoef));
				if (dist < minDist) {
					minDist = dist;
					modProgress = i;
				}
			}
		}
		setProgress(modProgress);
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		// Kept for direct calls in vertical mode, and registered again by setIsVertical on a
		// switch to horizontal.
		changeListener = l;
		if (!vertical) {
			super.setOnSeekBarChangeListener(l);
		}
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// Re-runs onSizeChanged with the current size, which in vertical mode hands swapped
		// dimensions to the superclass again after each progress change.
		if (vertical) {
			onSizeChanged(getWidth(), getHeight(), 0, 0);
		}
	}

}
