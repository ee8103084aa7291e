/*
 * Overlay that draws composition guides across the view: either rule-of-thirds lines or a centered
 * square split into thirds, chosen by setGridType.
 */
package com.dalsatro.remotecamera.camera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class GridIndicatorView extends View {

    private Paint gridPaint;
    private int strokeWidth = 1;
    private int color = Color.WHITE;

    // 0: none, 1: rule of thirds, 2: centered square
    private int gridType;

    public GridIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        // Kept non-clickable so the overlay does not consume taps.
        this.setClickable(false);
        gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(strokeWidth);
        gridPaint.setColor(color);
    }

    private void drawThirds(Canvas canvas, Rect clipBounds) {
        float cHeight = clipBounds.height();
        float cWidth = clipBounds.width();
        float h = cHeight / 3.0f;
        float w = cWidth / 3.0f;
        // Four lines as x0, y0, x1, y1 groups. Example: a 300 by 600 view gives horizontal lines
        // at y = 200 and 400 and vertical lines at x = 100 and 200.
        float mLine[] = new float[]{1.0f, h, cWidth, h,
                1.0f, h * 2.0f, cWidth, h * 2.0f,
                w, 1.0f, w, cHeight, w * 2.0f,
                1.0f, w * 2.0f, cHeight};
        canvas.drawLines(mLine, gridPaint);
    }

    private void drawCenterSquare(Canvas canvas, Rect clipBounds) {
        int cHeight = clipBounds.height();
        int cWidth = clipBounds.width();
        int square = Math.min(cWidth, cHeight);
        float h = square / 3.0f;
        float w = square / 3.0f;

        // st is the x offset and sl the y offset that center the square. Example: 800 by 600 gives
        // square 600, st = 101, sl = 1, and inner lines every 200 pixels.
        float st = 1.0f + (cWidth - square) / 2.0f;
        float sl = 1.0f + (cHeight - square) / 2.0f;

        canvas.drawRect(st, sl, st + square - 1.0f, sl + square, gridPaint);

        float mLine[] = new float[]{st, sl + h, st + square, sl + h,
                st, sl + h * 2.0f, st + square, sl + h * 2.0f,
                st + w, sl, st + w, sl + square, st + w * 2.0f,
                sl, st + w * 2.0f, sl + square,};

        canvas.drawLines(mLine, gridPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect clipBounds = new Rect();
        getDrawingRect(clipBounds);
        if (gridType == 1) {
            drawThirds(canvas, clipBounds);
        } else if (gridType == 2) {
            drawCenterSquare(canvas, clipBounds);
        }
    }

    public void setGridType(String value) {
        // Values "2" and "3" select thirds, "4" and "5" the centered square, and anything else
        // hides the view; value must not be null.
        if (value.equals("4")
                || value.equals("5")) {
            gridType = 2;
        } else if (value.equals("2")
                || value.equals("3")) {
            gridType = 1;
        } else {
            gridType = 0;
        }
        setVisibility(gridType == 0 ? View.GONE
                : View.VISIBLE);
    }

}
