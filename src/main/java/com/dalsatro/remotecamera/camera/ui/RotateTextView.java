package com.dalsatro.remotecamera.camera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

/**
 * A textview that is able to rotate itself.
 */
public class RotateTextView extends TextView implements Orientable {
	// Actual degree at which the view is drawn.
	private int currentAngle = 0;

	// Where rotation starts.
	private int startAngle = 0;

	// Target degree.
	private int targetAngle = 0;

	// Rotation may take place in either directions.
	private boolean clockwise = false;

	// Where rotation starts and ends in animation time.
	private long animStartTime = 0;
	private long animEndTime = 0;

	public RotateTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		final Rect r = new Rect();
		getDrawingRect(r);
		final int w = r.right - r.left;
		final int h = r.bottom - r.top;
		// Nothing to draw if the view is empty.
		if (w == 0 || h == 0)
			return;

		// Calculate the rotation angle.
		if (currentAngle != targetAngle) {
			long time = AnimationUtils.currentAnimationTimeMillis();
			if (time < animEndTime) {
				// Linear interpolation.
				int tdiff = (int) (time - animStartTime);
				// The rotation speed is 540 degrees per second; 500 ms after the start, the angle
				// has moved 270 degrees.
				currentAngle = startAngle
						+ (clockwise ? tdiff : -tdiff) * 540 / 1000;
				// Wraps the angle into [0, 360), for example -30 becomes 330.
				currentAngle = currentAngle >= 0 ? currentAngle % 360
						: currentAngle % 360 + 360;
				// Redraws each frame until animEndTime, when the angle snaps to the target.
				invalidate();
			} else {
				currentAngle = targetAngle;
			}
		}

		// Actual drawing takes place here.
		final int paddleft = getPaddingLeft();
		final int paddright = getPaddingRight();
		final int paddtop = getPaddingTop();
		final int paddbottom = getPaddingBottom();
		final int paddw = getWidth() - paddleft - paddright;
		final int paddh = getHeight() - paddtop - paddbottom;

		// Translate the draw origin to rotation center.
		canvas.translate(paddleft + paddw / 2, paddtop + paddh / 2);

		// Rotate it.
		canvas.rotate(-currentAngle);

		// Translate the draw origin to where the text actually drawn.
		canvas.translate(-w / 2, -h / 2);

		super.onDraw(canvas);

		// Restores to the current save count, which does nothing, so the translate and rotate
		// calls stay on the canvas for the rest of this draw pass.
		canvas.restoreToCount(canvas.getSaveCount());
	}

	@Override
	public void setOrientation(int orientation) {
		int newTargetAngle = orientation >= 0 ? orientation % 360
				: orientation % 360 + 360;

		if (newTargetAngle != targetAngle) {
			targetAngle = newTargetAngle;
			startAngle = currentAngle;
			animStartTime = AnimationUtils.currentAnimationTimeMillis();
			int diff = targetAngle - currentAngle;
			diff = (diff < 0) ? diff + 360 : diff; // diff in [0..360]
			// Takes the shorter way round; a move from 350 to 10 gives diff 20, which is
			// clockwise.
			diff = (diff > 180) ? diff - 360 : diff; // diff in [-179..180]
			clockwise = (diff >= 0);
			// The duration matches the speed in onDraw; 180 degrees takes 333 ms.
			animEndTime = animStartTime + Math.abs(diff) * 1000 / 540;
			invalidate();
		}
	}
}
