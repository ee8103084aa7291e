package com.dalsatro.remotecamera.camera.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalsatro.remotecamera.R;

import java.util.List;

/**
 * Zoom control: holds the zoom index within [0, zoomMax], steps it from its two end buttons and
 * from the volume keys, and reports each change with the camera's zoom ratio.
 */
public abstract class ZoomControl extends RelativeLayout implements Orientable, View.OnClickListener {
    /** performZoom states: zoom in, zoom out, stop. */
    private static final int ZOOM_IN = 0;
    private static final int ZOOM_OUT = 1;
    private static final long ZOOM_REPEAT_MS = 100;

    protected ImageView zoomIn;
    protected ImageView zoomOut;
    protected ImageView thumb;
    protected int orientation;
    protected int zoomIndex;
    protected int zoomMax;
    private int zoomStep = 1;
    private int zoomDirection;
    private List<Integer> zoomRatios;
    private OnZoomChangeListener listener;
    /**
     * Bound to the main looper, so zoom repeats and the listener calls they make run on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Takes one step per run and reposts every 100 ms. It stops by itself once the clamp leaves
     * the index unchanged at 0 or zoomMax.
     */
    private final Runnable zoomRepeat = new Runnable() {
        @Override
        public void run() {
            int previous = zoomIndex;
            applyZoomIndex(zoomIndex + zoomDirection * zoomStep);
            if (zoomIndex != previous) {
                handler.postDelayed(this, ZOOM_REPEAT_MS);
            }
        }
    };

    public ZoomControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        zoomIn = addButton(context, R.drawable.ic_zoom_in);
        zoomOut = addButton(context, R.drawable.ic_zoom_out);
        thumb = addButton(context, R.drawable.ic_zoom_slider);
        zoomIn.setOnClickListener(this);
        zoomOut.setOnClickListener(this);
    }

    private ImageView addButton(Context context, int image) {
        ImageView view = new ImageView(context);
        view.setImageResource(image);
        addView(view);
        return view;
    }

    @Override
    public void onClick(View view) {
        // Only the two end buttons carry this listener, so any view other than zoomIn steps out.
        applyZoomIndex(zoomIndex + (view == zoomIn ? zoomStep : -zoomStep));
    }

    public void setOnZoomChangeListener(OnZoomChangeListener listener) {
        this.listener = listener;
    }

    public void setZoomMax(int zoomMax) {
        this.zoomMax = zoomMax;
        requestLayout();
    }

    /**
     * The list is indexed by zoom index, so it needs an entry for every index from 0 to zoomMax.
     */
    public void setZoomRatios(List<Integer> zoomRatios) {
        this.zoomRatios = zoomRatios;
    }

    public void setZoomStep(int zoomStep) {
        this.zoomStep = zoomStep;
    }

    /** No effect: the zoom follows at once whether or not a recording segment is ending. */
    public void setIsWaitZoomFirst(boolean waitZoomFirst) {
    }

    /**
     * Neither clamps nor calls the listener.
     */
    public void setZoomIndex(int index) {
        zoomIndex = index;
    }

    public int getZoomIndex() {
        return zoomIndex;
    }

    /** Sets the index from a pinch. */
    public void setScaledIndex(int index) {
        applyZoomIndex(index);
    }

    public void startZoomGesture() {
        setActivated(true);
    }

    public void endZoomGesture() {
        setActivated(false);
    }

    /** Zooms to a fraction (0..1) of the zoom range. */
    public void zoomTo(double fraction) {
        // For example, a fraction of 0.5 with zoomMax 30 gives index 15; fractions outside 0..1
        // end at the clamp.
        applyZoomIndex((int) Math.round(fraction * zoomMax));
    }

    /** 0 zooms in and 1 zooms out step by step until 2 stops it. */
    public void performZoom(int state) {
        // Removing first means a second call never leaves two repeats running. Any state other
        // than 0 or 1 only stops.
        handler.removeCallbacks(zoomRepeat);
        if (state == ZOOM_IN || state == ZOOM_OUT) {
            zoomDirection = state == ZOOM_IN ? 1 : -1;
            // The first step is taken at once, not after the delay.
            zoomRepeat.run();
        }
    }

    public void stopZoom() {
        handler.removeCallbacks(zoomRepeat);
    }

    /** Moves to the index clamped to the range; false when it is already there. */
    protected boolean applyZoomIndex(int index) {
        // For example, a step of 3 from 28 with zoomMax 30 lands on 30, not 31; a step that lands
        // on the current index reports nothing.
        index = Math.max(0, Math.min(zoomMax, index));
        if (index == zoomIndex) {
            return false;
        }
        zoomIndex = index;
        if (listener != null) {
            // Without a ratio list the ratio reported is 100.
            listener.onZoomChanged(index, zoomRatios != null ? zoomRatios.get(index) : 100);
        }
        return true;
    }

    @Override
    public void setOrientation(int orientation) {
        this.orientation = orientation;
        // The end buttons turn against the device orientation so they stay upright; the thumb
        // keeps its rotation.
        zoomIn.setRotation(-orientation);
        zoomOut.setRotation(-orientation);
    }

    public interface OnZoomChangeListener {
        void onZoomChanged(int index, int ratio);
    }
}
