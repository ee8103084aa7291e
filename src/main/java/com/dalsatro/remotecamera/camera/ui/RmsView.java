/*
 * A view that draws the audio level history from CameraController as a line graph over a frame,
 * with a threshold line and dots on points above it. onLevels stores the latest array and
 * invalidates. The drawing is done by the inner GraphDrawable, installed as the image drawable,
 * which reads the outer view's fields on every draw. The background setters are overridden to
 * store the drawable rather than hand it to the view. GraphDrawable draws that drawable instead of
 * the graph when showGraph is false. On devices where TimeFormatter.isTablet() is true, the canvas
 * is rotated so the graph runs vertically.
 */
package com.dalsatro.remotecamera.camera.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dalsatro.remotecamera.R;
import com.dalsatro.remotecamera.camera.TimeFormatter;
import com.dalsatro.remotecamera.camera.shutter.CameraController;

public class RmsView extends ImageView implements CameraController.CameraListener {

    private Drawable backgroundDrawable;
    private Drawable frameDrawable;
    private Drawable borderlineDrawable;
    private GraphDrawable graphDrawable;

    private boolean showGraph;
    private boolean showOverBorderPoint;

    /**
     * Stored by reference in setRmsDb; each value is plotted negated, so higher levels sit higher
     * on screen.
     */
    private float[] rmsDb;
    /**
     * Threshold as a negated level; it starts at 5 and sets both the line's height and which
     * points get dots.
     */
    private int borderLevel;

    private boolean mirrored;

    public RmsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Read once at construction; it decides whether GraphDrawable rotates the canvas.
        mirrored = TimeFormatter.isTablet();

        borderLevel = 5;
        Resources resources = getContext().getResources();
        borderlineDrawable = resources.getDrawable(R.drawable.remote_control_borderline);
        frameDrawable = resources.getDrawable(R.drawable.remote_controller_bk_frame);
        graphDrawable = new GraphDrawable();

        setImageDrawable(graphDrawable);

        showGraph = false;
        showOverBorderPoint = false;
    }

    @Override
    public void onLevels(float[] db) {
        setRmsDb(db);
        // The new array only appears after a redraw, so this is what refreshes the graph.
        invalidate();
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha goes to the stored background and the graph's paints; the frame and borderline
        // drawables keep full alpha.
        backgroundDrawable.setAlpha(alpha);
        graphDrawable.setAlpha(alpha);
    }

    @Override
    public void setBackgroundDrawable(Drawable d) {
        // Not passed to super, so the view never paints it as its own background; only
        // GraphDrawable draws it, when the graph is off.
        backgroundDrawable = d;
    }

    @Override
    public void setBackgroundResource(int resid) {
        backgroundDrawable = getContext().getResources().getDrawable(resid);
    }

    public void setBorder(int borderlineLevel) {
        // The setters only store values; they show on the next redraw, such as the one from
        // onLevels.
        borderLevel = borderlineLevel;
    }

    public void setIsShowGraph(boolean isShow) {
        showGraph = isShow;
    }

    public void setIsShowOverBoderPoint(boolean isShow) {
        showOverBorderPoint = isShow;
    }

    public void setRmsDb(float[] db) {
        rmsDb = db;
    }

    // The drawable which paints the level graph.
    private class GraphDrawable extends Drawable {
        Paint linePaint;
        Paint pointPaint;

        GraphDrawable() {
            Resources resources = getContext().getResources();

            linePaint = new Paint();
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(1);
            linePaint.setColor(resources.getColor(R.color.remote_controller_line_color));

            pointPaint = new Paint();
            pointPaint.setStyle(Paint.Style.FILL);
            pointPaint.setColor(resources.getColor(R.color.remote_controller_point_color));
        }

        @Override
        public void draw(Canvas canvas) {
            Rect rect = new Rect();
            // The outer view's drawing rect, so the graph fills the whole view rather than the
            // drawable's bounds.
            getDrawingRect(rect);

            // Rotate the canvas
            if (mirrored) {
                // Rotating by 270 and shifting by the height makes the graph's x axis run up the
                // view from bottom to top. The rect's right and bottom are then swapped so later
                // math uses the turned width and height.
                canvas.rotate(270);
                canvas.translate(-rect.height(), 0);

                // Swap width and height of the drawing rect
                int tmp = rect.right;
                rect.right = rect.bottom;
                rect.bottom = tmp;
            }

            // Offset added to each negated level value.
            float baseLine = 33;

            // The level y position is (-db + 33) percent of the height; for example, -10 dB lands
            // 43% down and 0 dB lands 33% down.
            float rectHeight = rect.height();
            float rectWidth = rect.width();

            // The graph space is split into 100 by 100 units, so each sample takes one horizontal
            // unit.
            float widthStep = rectWidth / 100;
            float heightStep = rectHeight / 100;

            if (showGraph) {
                // Draw the background image.
                frameDrawable.setBounds(rect);
                // The frame is drawn first so the line, dots and threshold appear on top of it.
                frameDrawable.draw(canvas);

                if (rmsDb != null && rmsDb.length > 0) {
                    // Plot the values so that the last one ends at the right edge.
                    int nPointOffset = 100 - rmsDb.length;
                    float xOffset = nPointOffset;

                    Path graphPath = new Path();
                    graphPath.moveTo(xOffset * widthStep, (-rmsDb[0] + baseLine)
                            * heightStep);
                    xOffset++;

                    for (int i = 1; i < rmsDb.length; i++) {
                        graphPath.lineTo(xOffset * widthStep, (-rmsDb[i] + baseLine)
                                * heightStep);
                        xOffset++;
                    }
                    canvas.drawPath(graphPath, linePaint);

                    // Mark the points above the border level.
                    if (showOverBorderPoint) {
                        nPointOffset = 100 - rmsDb.length;
                        xOffset = nPointOffset;

                        for (int i = 0; i < rmsDb.length; i++) {
                            float fx = xOffset * widthStep;
                            float fy = (-rmsDb[i] + baseLine) * heightStep;
                            xOffset++;
                            // -db below borderLevel places the point above the threshold line on
                            // screen; with the default 5, a -3 dB sample gets a dot and a -8 dB
                            // sample does not.
                            if (-rmsDb[i] < borderLevel) {
                                canvas.drawCircle(fx, fy, 3, pointPaint);
                            }
                        }
                    }

                    // Draw noise threshold line.
                    int yThreshold = (int) ((borderLevel + baseLine) * heightStep);
                    borderlineDrawable.setBounds(new Rect(rect.left, rect.top
                            + yThreshold - 16, rect.right, rect.top + yThreshold
                            + 16));
                    borderlineDrawable.draw(canvas);
                }

            } else {
                if (backgroundDrawable != null) {
                    backgroundDrawable.setBounds(rect);
                    backgroundDrawable.draw(canvas);
                }
            }
        }

        @Override
        public int getOpacity() {
            // 0 is PixelFormat.UNKNOWN.
            return 0;
        }

        @Override
        public void setAlpha(int alpha) {
            // Alpha affects only the line and point paints; color filters are ignored by the next
            // method.
            linePaint.setAlpha(alpha);
            pointPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            // Do nothing
        }

    }

}
