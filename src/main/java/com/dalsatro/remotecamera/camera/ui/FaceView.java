/*
 * Draws a focus marker over each detected face. setFaces stores the latest face array unless
 * paused, and each draw maps every face rectangle through a matrix built by
 * TimeFormatter.prepareMatrix from the mirror flag, display orientation and view size, then
 * rotated by the device orientation. The focus callbacks pick which of three drawables all faces
 * share.
 */
package com.dalsatro.remotecamera.camera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import com.dalsatro.remotecamera.R;
import com.dalsatro.remotecamera.camera.TimeFormatter;
import com.dalsatro.remotecamera.b.AppLog;

public class FaceView extends View implements ControlListener, Orientable {

    /**
     * Device rotation in degrees, applied in onDraw; separate from displayOrientation, which goes
     * to prepareMatrix.
     */
    private int orientation;
    private int displayOrientation;
    private boolean mirror;
    private Matrix matrix = new Matrix();
    private RectF faceRect = new RectF();
    private boolean paused;
    private Camera.Face[] faces;
    /**
     * Field initializers run after the superclass constructor, so getResources is usable here.
     */
    private final Drawable focusingDrawable = getResources().getDrawable(
            R.drawable.ic_focus_face_focusing);
    private final Drawable focusedDrawable = getResources().getDrawable(
            R.drawable.ic_focus_face_focused);
    private final Drawable failedDrawable = getResources().getDrawable(
            R.drawable.ic_focus_face_failed);
    /**
     * Starts as the focusing drawable; showStart and clear return to it.
     */
    private Drawable currentDrawable = focusingDrawable;

    public FaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isActive() {
        return !paused;
    }

    @Override
    public void showStart() {
        currentDrawable = focusingDrawable;
        invalidate();
    }

    @Override
    public void showSuccess() {
        currentDrawable = focusedDrawable;
        invalidate();
    }

    @Override
    public void showFail() {
        currentDrawable = failedDrawable;
        invalidate();
    }

    @Override
    public void clear() {
        currentDrawable = focusingDrawable;
        // Clearing also drops the faces so old rectangles are not drawn again.
        faces = null;
        invalidate();
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (faces != null && faces.length > 0) {
            TimeFormatter.prepareMatrix(matrix, mirror, displayOrientation,
                    getWidth(), getHeight());

            // save and restore keep the canvas rotation from carrying into super.onDraw.
            canvas.save();
            matrix.postRotate(orientation);
            canvas.rotate(-orientation);
            for (int i = 0; i < faces.length; i++) {
                faceRect.set(faces[i].rect);
                matrix.mapRect(faceRect);
                // Bounds are rounded because Drawable bounds take whole pixels.
                currentDrawable.setBounds(Math.round(faceRect.left),
                        Math.round(faceRect.top), Math.round(faceRect.right),
                        Math.round(faceRect.bottom));
                currentDrawable.draw(canvas);
            }
            canvas.restore();
        }
        super.onDraw(canvas);
    }

    public void setDisplayOrientation(int displayOrientation) {
        this.displayOrientation = displayOrientation;
        AppLog.debug("FaceView", "mDisplayOrientation=" + displayOrientation);
    }

    public void setFaces(Camera.Face[] faces) {
        // While paused, new faces are ignored and the last set stays on screen.
        if (!paused) {
            this.faces = faces;
            invalidate();
        }
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
        AppLog.debug("FaceView", "mMirror=" + mirror);
    }

    @Override
    public void setOrientation(int orientation) {
        this.orientation = orientation;
        invalidate();
    }
}
