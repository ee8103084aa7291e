/*
 * Rotates its first child by a multiple of 90 degrees while keeping it inside the layout's own
 * bounds. setOrientation stores the angle and requests layout. onMeasure then measures the child,
 * with the width and height specs swapped for 90 and 270, reports the rotated size, and sets the
 * child's rotation and translation. onLayout gives the child its unrotated box. Because the pivot
 * is the child's top-left corner, each rotation is paired with a translation that moves the
 * rotated box back to the origin.
 */
package com.dalsatro.remotecamera.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Simple view which is able to rotate its only child.
 */
public class RotateLayout extends ViewGroup implements Orientable {
	// The current orientation in degrees.
	protected int orientation;

	// The only child to rotate.
	private View rotatedChild;

	public RotateLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setBackgroundResource(android.R.color.transparent);
	}

	@Override
	protected void onFinishInflate() {
		// Only the first child is rotated.
		rotatedChild = getChildAt(0);
		rotatedChild.setPivotX(0);
		rotatedChild.setPivotY(0);
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r,
			final int b) {
		final int w = r - l;
		final int h = b - t;
		switch (orientation) {
		case 0:
		case 180:
			rotatedChild.layout(0, 0, w, h);
			break;

		case 90:
		case 270:
			// At 90 and 270 the child gets the layout's height as its width and the layout's width
			// as its height, so after rotation it fills the layout.
			rotatedChild.layout(0, 0, h, w);
			break;
		}
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		int childWidth = 0;
		int childHeight = 0;
		switch (orientation) {
		case 0:
		case 180:
			measureChild(rotatedChild, widthMeasureSpec, heightMeasureSpec);
			childWidth = rotatedChild.getMeasuredWidth();
			childHeight = rotatedChild.getMeasuredHeight();
			break;
		case 90:
		case 270:
			measureChild(rotatedChild, heightMeasureSpec, widthMeasureSpec);
			// Dimension is swapped here
			childWidth = rotatedChild.getMeasuredHeight();
			childHeight = rotatedChild.getMeasuredWidth();
			break;
		}
		setMeasuredDimension(childWidth, childHeight);

		// Calculate new offset here.
		switch (orientation) {
		case 0:
			rotatedChild.setTranslationX(0);
			rotatedChild.setTranslationY(0);
			break;
		case 90:
			rotatedChild.setTranslationX(0);
			// Rotating by -90 around the top-left corner puts the child at y from -h to 0.
			// Shifting it down by the measured height (the child's width) brings it back to 0..h.
			rotatedChild.setTranslationY(childHeight);
			break;
		case 180:
			rotatedChild.setTranslationX(childWidth);
			rotatedChild.setTranslationY(childHeight);
			break;
		case 270:
			rotatedChild.setTranslationX(childWidth);
			rotatedChild.setTranslationY(0);
			break;
		}
		rotatedChild.setRotation(-orientation);
	}

	@Override
	public void setOrientation(final int orientation) {
		// Java's % keeps the sign, so -90 stays -90; only 0, 90, 180 and 270 match the cases in
		// onMeasure and onLayout.
		final int newOrientation = orientation % 360;
		if (this.orientation != newOrientation) {
			this.orientation = newOrientation;
			requestLayout();
		}
	}
}
