/*
 * An image view that draws its drawable turned to match the device orientation, and crossfades
 * thumbnails. setOrientation normalises the angle to 0-359 and records the start angle, start
 * time, end time and the shorter direction. onDraw works out currentDegree from the time elapsed
 * at 540 degrees per second, and invalidates until the end time passes. setBitmap crops the bitmap
 * to the view's layout size and fades to it from the previous thumbnail with a TransitionDrawable.
 */
package com.dalsatro.remotecamera.camera.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.ThumbnailUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

public class RotateImageView extends TwoStateImageView implements Orientable {
	/**
	 * The angle currently drawn, kept in 0-359, which moves toward targetDegree while an animation
	 * runs.
	 */
	private int currentDegree = 0;
	private int startDegree = 0;
	private int targetDegree = 0;
	private boolean clockwise = false;
	/**
	 * Controls only the thumbnail crossfade in setBitmap; rotation always animates.
	 */
	private boolean animate = true;
	/**
	 * Slot 0 holds the previous thumbnail and slot 1 the current one, as the two layers of the
	 * crossfade.
	 */
	private Drawable[] drawables;
	private Bitmap thumbnail;
	private TransitionDrawable transition;
	private long startTime = 0;
	private long endTime = 0;

	public void setAnimationEnabled(boolean enabled) {
		animate = enabled;
	}

	public RotateImageView(Context context) {
		super(context);
	}

	public RotateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected int getDegree() {
		// Returns the target angle, which may differ from what is drawn while rotating.
		return targetDegree;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			return;
		}

		// Calculate the degree of rotation.
		Rect bounds = drawable.getBounds();
		int w = bounds.right - bounds.left;
		int h = bounds.bottom - bounds.top;

		// A drawable with an empty size has nothing to draw, and its size is also used as a
		// divisor when scaling.
		if (w == 0 || h == 0) {
			return; // nothing to draw
		}

		if (currentDegree != targetDegree) {
			long time = AnimationUtils.currentAnimationTimeMillis();
			if (time < endTime) {
				int deltaTime = (int) (time - startTime);
				int degree = startDegree
						+ (clockwise ? deltaTime : -deltaTime) * 540 / 1000;
				// The angle moves 540 degrees per second from startDegree. For example, 100 ms
				// counterclockwise from 0 gives -54, which wraps to 306. invalidate keeps frames
				// coming until the end time.
				currentDegree = degree >= 0 ? degree % 360 : degree % 360 + 360;
				invalidate();
			} else {
				// Once the time is up, the angle snaps to the target and no further frame is
				// requested.
				currentDegree = targetDegree;
			}
		}

		int pl = getPaddingLeft();
		int pt = getPaddingTop();
		int pr = getPaddingRight();
		int pb = getPaddingBottom();

		// Content size inside the padding, used both for fitting and for finding the centre.
		int vwidth = getWidth() - pl - pr;
		int vheight = getHeight() - pt - pb;

		int saveCount = canvas.save();
		// Scale down the image so it fits in the view.
		if (getScaleType() == ImageView.ScaleType.FIT_CENTER
				&& (vwidth < w || vheight < h)) {
			// Only FIT_CENTER drawables larger than the content area are shrunk, by the tighter of
			// the two ratios; smaller ones are never enlarged.
			float scale = Math.min((float) vwidth / w, (float) vheight / h);
			canvas.scale(scale, scale, vwidth / 2f, vheight / 2f);
		}

		// Draw the image at the center.
		canvas.translate(pl + vwidth / 2, pt + vheight / 2);
		// Turning by the negative angle after moving to the centre spins the image about its
		// middle; the next shift by half the size centres the drawable there.
		canvas.rotate(-currentDegree);
		canvas.translate(-w / 2, -h / 2);

		drawable.draw(canvas);
		// Restores the matrix saved before scaling so later drawing is unaffected.
		canvas.restoreToCount(saveCount);
	}

	// Sets the bitmap to be the thumbnail.
	public void setBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			// Clearing also drops the drawables array, so the next bitmap appears without a
			// crossfade.
			this.thumbnail = null;
			drawables = null;
			setImageDrawable(null);
			return;
		}

		ViewGroup.LayoutParams params = getLayoutParams();
		// The layout params' width and height are used as pixel sizes, so the view needs fixed
		// layout dimensions for this crop size to make sense.
		this.thumbnail = ThumbnailUtils.extractThumbnail(bitmap,
				params.width - getPaddingLeft() - getPaddingRight(),
				params.height - getPaddingTop() - getPaddingBottom());
		// Animate the change if drawables exist.
		if (drawables != null && animate) {
			// The old current thumbnail moves to slot 0 as the fade's starting layer.
			drawables[0] = drawables[1];
			drawables[1] = new BitmapDrawable(getContext().getResources(),
					this.thumbnail);
			transition = new TransitionDrawable(drawables);
			setImageDrawable(transition);
			// The fade from the old thumbnail to the new one lasts 500 ms.
			transition.startTransition(500);
		} else {
			// First bitmap, or animation off: a fresh array holds only the new drawable, which is
			// shown without a fade.
			drawables = new Drawable[2];
			drawables[1] = new BitmapDrawable(getContext().getResources(),
					this.thumbnail);
			setImageDrawable(drawables[1]);
		}
	}

	@Override
	public void setOrientation(int orientation) {
		int orientationMode;
		if (orientation >= 0) {
			// Angles are brought into 0-359: -90 becomes 270 and 450 becomes 90.
			orientationMode = orientation % 360;
		} else {
			orientationMode = orientation % 360 + 360;
		}

		if (orientationMode != targetDegree) {
			targetDegree = orientationMode;
			startDegree = currentDegree;
			startTime = AnimationUtils.currentAnimationTimeMillis();

			int diff = targetDegree - currentDegree;
			diff = diff >= 0 ? diff : 360 + diff; // make it in range [0, 359]

			// Make it in range [-179, 180]. That's the shortest distance between
			// the two angles
			diff = diff > 180 ? diff - 360 : diff;

			// For example, current 350 and target 10 give -340, then 20, so the turn is clockwise
			// and lasts 20*1000/540 = 37 ms. Current 10 and target 350 give 340, then -20, so the
			// turn is counterclockwise.
			clockwise = diff >= 0;
			endTime = startTime + Math.abs(diff) * 1000 / 540; // rotate at 540 degrees per second
			invalidate();
		}
	}

}
