package com.dalsatro.remotecamera.camera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class SpiritLevelView extends View implements Orientable {
	private Path gridPath;

	private Paint levelPaint, warnPaint, markPaint;
	private int strokeWidth, markHalfLength, markStrokeWidth;

	private int fullWidth;
	private int orientation;
	private boolean showVertical;

	private int levelX, slantX;
	private int bottomY, centerX;

	public SpiritLevelView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	private int angleOffset(final int angle) {
		// Maps an angle of 0 to 90 across the width in reverse: 0 degrees gives fullWidth and 90
		// gives 0. With a width of 360, 45 degrees gives 180.
		return fullWidth - Math.round(fullWidth / 90.0F * angle);
	}

	private int slantOffset(final int angle) {
		final int absOffset = fullWidth
				- Math.round(fullWidth / 180.0F * angle);
		// The absolute value keeps the mark on screen when the angle is over 180.
		return (absOffset < 0 ? (absOffset * -1) : absOffset);
	}

	private void buildPath() {
		final int left = 0, right = getWidth(), top = 0, bottom = getHeight();
		// fullWidth stays 0 until the first draw builds the path, so setAngle and setSlant place
		// marks at 0 until then.
		centerX = (right - left) / 2;
		bottomY = bottom;
		fullWidth = right;

		gridPath = new Path();
		gridPath.moveTo(left, bottom);
		gridPath.lineTo(left, top);
		gridPath.lineTo(right, top);
		gridPath.lineTo(right, bottom);
		gridPath.moveTo(centerX, top);
		gridPath.lineTo(centerX, bottom);
	}

	private void initPaints() {
		strokeWidth = 8;
		markHalfLength = 16;
		markStrokeWidth = 4;

		levelPaint = new Paint();
		levelPaint.setColor(Color.rgb(210, 255, 0));
		levelPaint.setStyle(Paint.Style.STROKE);
		levelPaint.setStrokeWidth(strokeWidth);

		warnPaint = new Paint();
		warnPaint.setColor(Color.rgb(214, 0, 0));
		warnPaint.setStyle(Paint.Style.STROKE);
		warnPaint.setStrokeWidth(strokeWidth);

		markPaint = new Paint();
		markPaint.setColor(Color.rgb(214, 0, 0));
		markPaint.setStyle(Paint.Style.STROKE);
		markPaint.setStrokeWidth(markStrokeWidth);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		if (!isEnabled())
			return;

		super.onDraw(canvas);

		if (gridPath == null) {
			buildPath();
		}

		if (gridPath != null)
			canvas.drawPath(gridPath, levelPaint);

		canvas.drawLine(levelX, strokeWidth / 2, levelX, bottomY, warnPaint);

		if (showVertical) {
			canvas.drawLine(slantX - markHalfLength, strokeWidth / 2,
					slantX + markHalfLength, strokeWidth / 2, markPaint);
		}
	}

	public void setAngle(final int angle) {
		// The +45 centres level at mid-width. A negative sum keeps a negative remainder in Java
		// and maps past the right edge.
		levelX = angleOffset((angle + 45 - orientation) % 360);

	}

	@Override
	public void setOrientation(final int orientation) {
		this.orientation = orientation;
	}

	public void setShowVerticalLevel(final boolean showVerticalLevel) {
		showVertical = showVerticalLevel;
	}

	public void setSlant(final int value) {
		if (showVertical) {
			// A value of 0 gives 90, which puts the mark at half the width.
			slantX = slantOffset(180 - (value + 90) % 180);
		}
	}
}
