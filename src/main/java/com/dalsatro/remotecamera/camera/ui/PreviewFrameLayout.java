/*
 * A layout that keeps the camera preview at a fixed aspect ratio. When measured, it shrinks
 * whichever side is too long and forces its children to that exact size, padding included. It also
 * owns the drawable used as background of the preview_border child. highlightBorder tints that
 * drawable red and shows it; setBorderHighlight shows it untinted or hides it. The ratio starts at
 * 4:3 and is inverted when the activity requests portrait.
 */
package com.dalsatro.remotecamera.camera.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.dalsatro.remotecamera.R;

public class PreviewFrameLayout extends RelativeLayout {

    private double aspectRatio;
    private boolean aspectRatioEnabled = true;
    private View previewBorder;
    private ColorFilter highlightFilter;
    private Drawable borderDrawable;

    public PreviewFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // setAspectRatio casts the context to Activity, so this layout must be created with an
        // Activity context.
        setAspectRatio(4.0 / 3.0);

        Resources resources = context.getResources();
        borderDrawable = resources.getDrawable(R.drawable.ic_snapshot_border);
        // SRC_IN with opaque red repaints every visible pixel of the border red while keeping its
        // alpha.
        highlightFilter = new PorterDuffColorFilter(0xffff0000, PorterDuff.Mode.SRC_IN);
    }

    public void highlightBorder() {
        if (previewBorder != null) {
            // The filter is set on the drawable itself, which is the preview_border background, so
            // it shows on that view directly.
            borderDrawable.setColorFilter(highlightFilter);
            previewBorder.setVisibility(VISIBLE);
        }
    }

    public void setBorderHighlight(boolean highlighted) {
        if (previewBorder != null) {
            // Showing the border clears the red highlight filter.
            if (highlighted) {
                // Only showing clears the tint; hiding leaves any red filter in place for the next
                // highlightBorder.
                borderDrawable.setColorFilter(null);
            }

            previewBorder.setVisibility(highlighted ? VISIBLE : INVISIBLE);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        previewBorder = findViewById(R.id.preview_border);
        // setBackground exists from Jelly Bean on; older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            previewBorder.setBackground(borderDrawable);
        } else {
            previewBorder.setBackgroundDrawable(borderDrawable);
        }
    }

    /** Off, the preview fills the space given to it whatever the camera's aspect ratio. */
    public void setAspectRatioEnabled(boolean enabled) {
        // Changes the measuring path, so a new layout pass is requested.
        aspectRatioEnabled = enabled;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (!aspectRatioEnabled) {
            super.onMeasure(widthSpec, heightSpec);
            return;
        }
        int previewWidth = MeasureSpec.getSize(widthSpec);
        int previewHeight = MeasureSpec.getSize(heightSpec);

        // Get the padding of the border background.
        int hPadding = getPaddingLeft() + getPaddingRight();
        // The border padding is removed before fitting the ratio and added back after, so the
        // ratio applies to the inner area only.
        int vPadding = getPaddingTop() + getPaddingBottom();

        // Resize the preview frame with correct aspect ratio.
        previewWidth -= hPadding;
        previewHeight -= vPadding;

        // The side that overflows the ratio is shrunk and rounded with +0.5. With ratio 4/3 and a
        // 1000x600 space, 600*4/3 = 800 < 1000, so the width becomes 800. With a 600x1000 space
        // the height becomes 600/(4/3) = 450. The result is passed to the children as EXACTLY
        // specs.
        boolean widthLonger = previewWidth > previewHeight * aspectRatio;
        if (widthLonger) {
            previewWidth = (int) (previewHeight * aspectRatio + 0.5);
        } else {
            previewHeight = (int) (previewWidth / aspectRatio + 0.5);
        }

        // Add the padding of the border.
        previewWidth += hPadding;
        previewHeight += vPadding;

        // Ask children to follow the new preview dimension.
        super.onMeasure(MeasureSpec.makeMeasureSpec(previewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(previewHeight, MeasureSpec.EXACTLY));
    }

    public void setAspectRatio(double ratio) {
        // A zero or negative ratio is rejected, since it would break the division in onMeasure.
        if (ratio <= 0.0) {
            throw new IllegalArgumentException();
        }
        // Only an exact SCREEN_ORIENTATION_PORTRAIT request inverts the ratio, so 4/3 becomes
        // 0.75; other orientation values keep it as given.
        int orientation = ((Activity) getContext()).getRequestedOrientation();
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            ratio = 1.0 / ratio;
        }
        // aspectRatio starts at 0.0, so the first call always stores a value and requests layout,
        // while repeat calls with the same ratio do nothing.
        if (Double.compare(this.aspectRatio, ratio) != 0) {
            this.aspectRatio = ratio;
            requestLayout();
        }
    }

}
