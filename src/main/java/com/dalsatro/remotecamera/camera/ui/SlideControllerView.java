/*
 * Draws a draggable handle image along one axis and reports its offset from the view center, in
 * units of a configurable range, to a listener. Bounds are computed once, on the first window
 * focus, and the handle and track sizes come from the handle image's aspect ratio; until both
 * exist, onTouchEvent ignores touches. Each touch is clamped to the track, converted from pixels
 * to range units with scale, and moves the handle. While a drag lasts, a background thread posts
 * onHandleHeld through the given Handler every interval. Losing focus or lifting the finger clears
 * dragging, which recenters the handle and ends the thread's loop.
 */
package com.dalsatro.remotecamera.camera.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dalsatro.remotecamera.StyleAttrs;

/**
 * Slide bar
 *
 */
public class SlideControllerView extends View implements Runnable {
	public interface SlideControllerListener {
		boolean onHandlePressed(SlideControllerView sender, float dx, float dy);
		boolean onHandleHeld(SlideControllerView sender, float dx, float dy);
		boolean onHandleReleased(SlideControllerView sender);
	}
	private SlideControllerListener listener;
	private Bitmap handleImage;
	private Rect drawingRect;
	private Rect handleRect;
	private Rect trackRect;
	private Point center;
	private Thread dragThread;
	/**
	 * scale is pixels per range unit: half the track length divided by range, so pixel offsets
	 * divided by it fall in [-range..range].
	 */
	private float range, scale;
	private float offsetX, offsetY;
	private boolean dragging;
	private boolean initialized;
	private long intervalMillis;
	private boolean horizontal;
	private Handler handler;

	public SlideControllerView(final Context context) {
		this(context, null);
	}

	public SlideControllerView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlideControllerView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}

	/**
	 * Needs a laid-out view, so it runs from onWindowFocusChanged rather than from the
	 * constructor.
	 */
	private void initBounds() {
		drawingRect = new Rect();
		getDrawingRect(drawingRect);
		center = new Point((drawingRect.left + drawingRect.right) / 2,
				(drawingRect.top + drawingRect.bottom) / 2);
		updateHandleBounds();
		updateScale();
	}

	private void readAttributes(final Context context, final AttributeSet attrs) {
		setClickable(true); // Needed for responding to touch events

		// Get slider position
		if (attrs != null) {
			TypedArray array = context.obtainStyledAttributes(attrs, StyleAttrs.Styleable.SlideControllerView);
			// Index 0 is the first attribute of the styleable; only "horizontal" selects
			// horizontal mode, and any other or missing value leaves the slider vertical.
			String mode = array.getString(0);
			horizontal = "horizontal".equals(mode);
			array.recycle();
		}

		offsetX = 0;
		offsetY = 0;
		intervalMillis = 100;
		range = 100;
		scale = 1;
		handleRect = new Rect();
	}

	private void updateScale() {
		if (trackRect != null) {
			if (horizontal) {
				// Example: a 300 px wide track with range 100 gives 150 / 100 = 1.5 px per unit.
				// The width is halved in integer arithmetic before the float division.
				scale = trackRect.width() / 2 / range;
			} else {
				scale = trackRect.height() / 2 / range;
			}
		}
	}

	private void updateHandleBounds() {
		if (handleImage != null && center != null && drawingRect != null) {
			// Calculate actual handle rect
			final float aspectRatio = (float) handleImage.getWidth()
					/ handleImage.getHeight();
			int handlew, handleh;
			// The handle spans the full thickness of the view, and its length follows the image's
			// aspect ratio; e.g. a 40x80 image in a 60 px wide vertical view gets a 60x120 handle.
			if (horizontal) {
				handleh = drawingRect.height();
				handlew = Math.round(handleh * aspectRatio);
			} else {
				handlew = drawingRect.width();
				handleh = Math.round(handlew / aspectRatio);
			}
			final int handlel = center.x - handlew / 2;
			final int handlet = center.y - handleh / 2;
			handleRect = new Rect(handlel, handlet, handlel + handlew,
					handlet + handleh);

			// Calculate actual track rect
			trackRect = new Rect(drawingRect.left + handlew / 2, drawingRect.top + handleh / 2,
					drawingRect.right - handlew / 2, drawingRect.bottom - handleh / 2);
		}
		invalidate();
	}

	private void startDragThread()
	{
		// A new thread starts only when none is running; the loop sets dragThread back to null
		// when it ends.
		if (dragThread == null || !dragThread.isAlive())
		{
			dragThread = new Thread(this);
			dragThread.setName("SlideControllerThread");
			dragThread.start();
		}
	}

	/**
	 * Set the dragging range, in relative value.
	 * It is centered at point(0,0) vertically and horizontally.
	 *
	 * @param range the supporting range x,y in [-range..range]
	 * @param interval the time to call listener while dragged
	 */
	public void setDragRange(final float range, final long interval) {
		this.range = range;
		intervalMillis = interval;
		updateScale();
	}

	/**
	 * Set 'dragged', 'pressed' and 'released' event listener.
	 * Events while the handle is held are posted through the given handler.
	 */
	public void setListener(final Handler handler,
			final SlideControllerListener listener) {
		this.listener = listener;
		this.handler = handler;
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		if (handleImage != null) {
			canvas.drawBitmap(handleImage, null, handleRect, null);
		}
	}

	@Override
	protected void onFocusChanged(final boolean gainFocus, final int direction,
			final Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		// Stop update if the focus changed
		dragging = false;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if (trackRect == null) {
			return false;
		}

		// Calculate offset
		int x = (int) event.getX(), y = (int) event.getY();
		// Clamp the coordinates within track boundaries
		x = (x < trackRect.left ? trackRect.left
				: (x > trackRect.right ? trackRect.right : x));
		y = (y < trackRect.top ? trackRect.top
				: (y > trackRect.bottom ? trackRect.bottom : y));
		// Offsets are in pixels from the center; the listener calls divide them by scale to give
		// range units, e.g. 75 px / 1.5 = 50.
		offsetX = x - center.x;
		offsetY = y - center.y;

		// Forward events to listener
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (listener != null) {
				listener.onHandlePressed(this, offsetX / scale, offsetY / scale);
			}
			break;

		case MotionEvent.ACTION_MOVE:
			if (listener != null) {
				listener.onHandlePressed(this, offsetX / scale, offsetY / scale);
			}
			// dragging is set only on move, so a press alone leaves the handle centered and starts
			// no thread.
			dragging = true;
			startDragThread();
			break;

		case MotionEvent.ACTION_UP:
			if (listener != null) {
				listener.onHandleReleased(this);
			}
			offsetX = 0.f;
			// Clearing dragging makes the update step below recenter the handle and zero both
			// offsets. It also stops the drag thread's loop after its current sleep.
			dragging = false;
			break;
		}

		// Update handle position
		int handlel, handlet;
		if (dragging) {
			// Only the slider's own axis follows the touch; the handle's other coordinate stays
			// fixed.
			handlel = horizontal ? (x - handleRect.width() / 2) : handleRect.left;
			handlet = horizontal ? handleRect.top : (y - handleRect.height() / 2);
		} else {
			offsetX = 0;
			offsetY = 0;
			handlel = center.x - handleRect.width() / 2;
			handlet = center.y - handleRect.height() / 2;
		}
		handleRect.offsetTo(handlel, handlet);

		invalidate();

		return true; // Indicates all touch events have been handled
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Stop update if the focus changed
		dragging = false;

		// Bounds are computed only on the first gain of window focus; later size changes do not
		// recompute them.
		if (hasFocus && !initialized) {
			initBounds();
			initialized = true;
		}
	}

	@Override
	public void run() {
		// The loop ends as soon as dragging is cleared or handler or listener is null. Each posted
		// runnable reads the offsets when the handler runs it, not when it was posted.
		while (dragging && handler != null && listener != null) {
			handler.post(new Runnable() {
				@Override public void run() {
					listener.onHandleHeld(SlideControllerView.this, offsetX / scale, offsetY / scale);
				}
			});
			try {
				Thread.sleep(intervalMillis);
			} catch (final InterruptedException e) {
				// Ignore this
			}
		}
		dragThread = null;
	}

	public void setHandleImage(Bitmap image) {
		handleImage = image;
		// If bounds already exist, this resizes the handle and track; before the first window
		// focus it only invalidates.
		updateHandleBounds();
	}
}
