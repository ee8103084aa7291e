package com.dalsatro.remotecamera.b;

import android.graphics.Rect;

/** Rectangles as log text. */
public class RectFormatter {
    /**
     * The result looks like "[0,0][100,50]": left,top then right,bottom.
     */
    public static String format(Rect rect) {
        return rect.toShortString();
    }
}
