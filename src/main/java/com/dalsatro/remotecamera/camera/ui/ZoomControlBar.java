/*
 * A zoom slider: a one-pixel bar between the zoom-out and zoom-in buttons, with a thumb that
 * slides along it, laid out vertically when TimeFormatter.isTablet() is true and horizontally
 * otherwise. onSizeChanged derives thumbSize, edgeOffset and barLength, and onLayout and touch
 * handling both read them, so sizing must happen first. A drag turns the touch point into a
 * fraction of barLength for zoomTo. applyZoomIndex and setZoomIndex move the thumb from a zoom
 * index instead. The shared position field holds the thumb's track coordinate, or -1 when
 * layoutThumb should derive it from zoomIndex and zoomMax.
 */
package com.dalsatro.remotecamera.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.dalsatro.remotecamera.R;
import com.dalsatro.remotecamera.camera.TimeFormatter;

public class ZoomControlBar extends ZoomControl {

    /**
     * Computed once when the class loads, from 10 passed through TimeFormatter.dpToPx.
     */
    private static final int DRAG_THRESHOLD = TimeFormatter.dpToPx(10);

    private final View barView;
    /**
     * Fixed at construction; it picks the y axis and heights, or the x axis and widths, in every
     * method below.
     */
    private final boolean vertical;

    /**
     * Usable track length in pixels, set in onSizeChanged; touch positions are clamped to
     * 0..barLength.
     */
    private int barLength;
    private int edgeOffset;
    private int thumbSize;
    private int height;
    private int width;

    // The position of the touch thumb.
    private int position = 0;
    /**
     * Reset on ACTION_DOWN and set once a move passes DRAG_THRESHOLD, so small jitter after a
     * touch does not change the zoom.
     */
    private boolean dragging;

    /* the size of the layout across the bar in pixels */
    private int layoutSize;

    public ZoomControlBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        barView = new View(context);
        barView.setBackgroundColor(context.getResources().getColor(R.color.zoombar_bar_color));
        vertical = TimeFormatter.isTablet();

        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        addView(barView, params);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A disabled bar returns false, so it does not consume the event and its activated state
        // is left as it was.
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setActivated(true);
                dragging = false;
                break;

            case MotionEvent.ACTION_MOVE:
                setActivated(true);
                // This local shadows the field and is the touch point clamped onto the track.
                int position = clampPosition((int) event.getX(), (int) event.getY());

                if (!dragging) {
                    // Distance is measured from the last committed position; with a threshold of
                    // 20 and position 100, a touch at 115 gives -15 (no drag) and one at 125 gives
                    // -25 (drag starts).
                    int distance = this.position - position;
                    if (distance > DRAG_THRESHOLD || distance < -DRAG_THRESHOLD) {
                        dragging = true;
                    }
                }
                if (dragging) {
                    // For example, position 150 on a barLength of 300 gives zoomTo(0.5).
                    zoomTo(1.0 * position / barLength);
                    this.position = position;
                }
                // Called on every move, even before dragging starts, so onLayout re-places the
                // thumb.
                requestLayout();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                // dragging is not cleared here; only the next ACTION_DOWN resets it.
                setActivated(false);
                stopZoom();
                break;
        }
        // Every action on an enabled bar is consumed, including ones the switch ignores.
        return true;
    }

    /**
     * Subtracts edgeOffset from the axis coordinate and clamps it to 0..barLength; horizontally,
     * with edgeOffset 40 and barLength 300, x 20 gives 0 and x 400 gives 300.
     */
    private int clampPosition(int x, int y) {
        if (vertical) {
            y -= edgeOffset;
        } else {
            x -= edgeOffset;
        }

        if (x < 0) x = 0;
        if (y < 0) y = 0;

        if (vertical) {
            return y > barLength ? barLength : y;
        } else {
            return x > barLength ? barLength : x;
        }
    }

    private void layoutThumb() {
        // With position -1 the thumb is placed from the index: barLength 300, zoomIndex 5 and
        // zoomMax 10 give 150.
        int position = this.position != -1
                ? this.position
                : (int) ((double) barLength * zoomIndex / zoomMax);

        int end;
        if (vertical) {
            // end is the thumb's centre: the track coordinate offset by where barView starts; the
            // thumb spans the full layoutSize across the bar.
            end = position + barView.getTop();
            int thumbHeight = thumb.getMeasuredHeight();
            // Half sizes use integer division, so an odd thumb height of 41 is laid out 40 pixels
            // tall.
            thumb.layout(0, end - (thumbHeight / 2), layoutSize, end + (thumbHeight / 2));
        } else {
            end = position + barView.getLeft();
            int thumbWidth = thumb.getMeasuredWidth();
            thumb.layout(end - (thumbWidth / 2), 0, end + (thumbWidth / 2), layoutSize);
        }
    }

    @Override
    protected boolean applyZoomIndex(int index) {
        super.applyZoomIndex(index);

        // Overwrites the -1 sentinel; barLength 300, zoomMax 7 and index 3 give 128.57, which
        // rounds to 129.
        position = Math.round(barLength * 1.0f / zoomMax * index);

        // The thumb is moved at once rather than waiting for a layout pass.
        layoutThumb();

        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // With zoomMax 0 nothing is laid out, and the children keep their previous bounds.
        if (zoomMax == 0) return;

        if (vertical) {
            int width = right - left;
            // left is reused as the x of the one-pixel bar, centred in the view's width.
            left = width / 2;

            barView.layout(left, thumbSize, left + 1, thumbSize + barLength);
            zoomOut.layout(0, 0, width, thumbSize);
            // zoomIn fills from the end of the track to height; with height 400, thumb 40 and
            // track 300 it spans 340..400.
            zoomIn.layout(0, thumbSize + barLength, width, height);
            // layoutSize is the size across the bar, which layoutThumb uses as the thumb's extent.
            layoutSize = width;
        } else {
            int height = bottom - top;
            top = height / 2;

            barView.layout(thumbSize, top, thumbSize + barLength, top + 1);
            zoomOut.layout(0, 0, thumbSize, height);
            // The right edge here is the width field stored by onSizeChanged, not right minus
            // left.
            zoomIn.layout(thumbSize + barLength, 0, width, height);
            layoutSize = height;
        }

        // Update the thumb to reflect changes to position and available length.
        layoutThumb();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Sizes come from zoomIn's measured size and are read by clampPosition and onLayout.
        // Vertical example: h 400 and thumb 40 give edgeOffset 40 and barLength 400 - 80 - 20 =
        // 300.
        if (vertical) {
            height = h;
            // Relies on zoomIn having been measured already; a zero measurement gives thumbSize 0,
            // and the track then takes the whole size.
            thumbSize = zoomIn.getMeasuredHeight();
            edgeOffset = thumbSize; // the bar starts after the zoom-out button

            barLength = height - thumbSize * 2 - thumbSize / 2;
        } else {
            width = w;
            thumbSize = zoomIn.getMeasuredWidth();
            edgeOffset = thumbSize; // the bar starts after the zoom-out button

            // Horizontally there is no extra half-thumb: width 500 and thumb 40 give 420.
            barLength = width - thumbSize * 2;
        }
    }

    @Override
    public void setActivated(boolean flag) {
        super.setActivated(flag);
        // Keeps barView's activated state in step with the control's.
        barView.setActivated(flag);
    }

    @Override
    public void setAlpha(float alpha) {
        // Alpha is also set on each child individually, not only on this view.
        super.setAlpha(alpha);
        barView.setAlpha(alpha);
        zoomIn.setAlpha(alpha);
        zoomOut.setAlpha(alpha);
        thumb.setAlpha(alpha);
    }

    @Override
    public void setOrientation(int orientation) {
        // Must run before super, while this.orientation still holds the old value; a relayout is
        // requested when entering or leaving 90.
        if (orientation == 90 || this.orientation == 90) {
            requestLayout();
        }
        super.setOrientation(orientation);
    }

    @Override
    public void setZoomIndex(int index) {
        super.setZoomIndex(index);
        // Drops any touch position so the next layoutThumb derives the thumb from the new index;
        // requestLayout triggers that pass.
        position = -1;
        requestLayout();
    }

}
