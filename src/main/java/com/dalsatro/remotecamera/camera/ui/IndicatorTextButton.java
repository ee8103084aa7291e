/*
 * Shows a list preference's current choice on the indicator button. If the chosen entry is the
 * default index, it shows the preference's single icon; otherwise it shows the entry's label as
 * drawn text. updatePopup picks the override value over the stored value, turns it into an entry
 * index and falls back to entry 0. It also hides the button when there is nothing to choose. A
 * single TextDrawable is created lazily, reused for later labels and painted in a blue tint while
 * the button is pressed.
 */
package com.dalsatro.remotecamera.camera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class IndicatorTextButton extends IndicatorButton {

    private TextDrawable textDrawable;

    /**
     * Index of the entry shown as the icon instead of text; it stays 0 until setDefaultIndex is
     * called.
     */
    private int defaultIndex;

    public IndicatorTextButton(Context context) {
        super(context);
    }

    public IndicatorTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void updatePopup() {
        // With no preference, or only one entry, there is no choice to show, so the button is
        // hidden and the popup is left untouched.
        if (preference == null || preference.getEntries().length < 2) {
            setVisibility(INVISIBLE);
            return;
        }

        int index;
        if (overrideValue == null) {
            index = preference.findIndexOfValue(preference.getValue());
        } else {
            index = preference.findIndexOfValue(overrideValue);
        }

        // A negative index, such as the one for a value not found among the entries, is treated as
        // the first entry.
        if (index < 0) {
            index = 0;
        }

        // Set the icon
        if (index == defaultIndex) {
            // The default entry shows the preference's icon and does not touch textDrawable, which
            // keeps its last label.
            setImageResource(preference.getSingleIcon());
        } else {
            String text = (String) preference.getEntries()[index];
            // Shorten long entries.
            if (text.length() > 6) {
                // Only labels longer than six characters are cut, and they are cut to four:
                // "Brightness" becomes "Brig", while "Cloudy" stays whole.
                text = text.substring(0, 4);
            }
            if (textDrawable == null) {
                textDrawable = new TextDrawable(text);
            } else {
                textDrawable.setText(text);
            }
            setImageDrawable(textDrawable);
        }

        // The popup exists only once it has been created, so it is reset only if present.
        if (popup != null) {
            popup.reset();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The drawable picks its paint from the button's pressed state, so every touch redraws it
        // to follow press and release.
        invalidate();
        return super.onTouchEvent(event);
    }

    /**
     * Takes effect only on the next updatePopup; the current image is not redrawn here.
     */
    public void setDefaultIndex(int index) {
        defaultIndex = index;
    }

    // A drawable which displays the indicator's current text.
    private class TextDrawable extends Drawable {

        private String text;
        /**
         * White text with a black shadow; pressedPaint matches it apart from a blue fill and a
         * white shadow.
         */
        private final Paint normalPaint;
        private final Paint pressedPaint;

        public TextDrawable(String text) {
            this.text = text;

            normalPaint = new Paint();
            normalPaint.setColor(Color.WHITE);
            normalPaint.setTextSize(26);
            normalPaint.setAntiAlias(true);
            normalPaint.setStyle(Paint.Style.FILL);
            normalPaint.setTextAlign(Paint.Align.CENTER);
            normalPaint.setShadowLayer(2.5f, 0, 0, Color.BLACK);

            pressedPaint = new Paint();
            pressedPaint.setColor(Color.rgb(0x35, 0xa8, 0xe2));
            pressedPaint.setTextSize(26);
            pressedPaint.setAntiAlias(true);
            pressedPaint.setStyle(Paint.Style.FILL);
            pressedPaint.setTextAlign(Paint.Align.CENTER);
            pressedPaint.setShadowLayer(2.5f, 0, 0, Color.WHITE);
        }

        public void setText(String text) {
            this.text = text;
            // The button keeps the same drawable, so it is asked to redraw the new text.
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            // isPressed() is the enclosing button's state, because this inner class has no press
            // state of its own.
            Paint p = (isPressed() ? pressedPaint : normalPaint);
            if (text == null || text.length() <= 0) {
                return;
            }

            Rect bounds = getBounds();
            Rect textBounds = new Rect();
            p.getTextBounds(text, 0, text.length(), textBounds);
            // With Align.CENTER the x coordinate is the text's middle. The baseline is found from
            // the text's measured box, whose top is negative above the baseline. For example, with
            // bounds 60 high, text 20 high and top -18, y = 20 + 18 = 38, so the glyphs span 20 to
            // 40.
            int x = bounds.width() / 2;
            int y = ((bounds.height() - textBounds.height()) / 2)
                    - textBounds.top;
            canvas.drawText(text, x, y, p);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setAlpha(int alpha) {
            // Alpha goes to both paints so the text keeps the same fade when the press state
            // flips.
            normalPaint.setAlpha(alpha);
            pressedPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            normalPaint.setColorFilter(cf);
            pressedPaint.setColorFilter(cf);
        }

    }

}
