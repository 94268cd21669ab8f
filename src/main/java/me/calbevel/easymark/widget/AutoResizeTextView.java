/*
 * Fits text to the view's width by stepping the size down one pixel at a time from maxTextSize
 * until the measured text fits or the floor is passed. The fit is recomputed when the text, the
 * width or the maximum changes. The maximum starts as the size the view had at construction, from
 * XML or style.
 */
package me.calbevel.easymark.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * A single-line TextView that shrinks its text size (down from the maximum size) until the text
 * fits its width.
 */
public class AutoResizeTextView extends AppCompatTextView {
    /**
     * Floor in pixels; the loop stops once the size is at or below it, so a fractional maximum
     * such as 20.5 can end at 7.5.
     */
    private static final float MIN_TEXT_SIZE_PX = 8f;
    private float maxTextSize;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The constructor-time size becomes the upper bound for every later fit.
        maxTextSize = getTextSize();
    }

    /**
     * The largest text size, in pixels.
     */
    public void setMaxTextSize(float maxTextSize) {
        this.maxTextSize = maxTextSize;
        resizeText();
    }

    public float getMaxTextSize() {
        return maxTextSize;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        resizeText();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            resizeText();
        }
    }

    private void resizeText() {
        // Before layout the width is 0; then the maximum size is applied without measuring.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (maxTextSize <= 0) {
            return;
        }
        float size = maxTextSize;
        if (width > 0 && getText() != null) {
            // A copy is measured so trial sizes never change the view's own paint.
            TextPaint paint = new TextPaint(getPaint());
            String text = getText().toString();
            paint.setTextSize(size);
            while (size > MIN_TEXT_SIZE_PX && paint.measureText(text) > width) {
                size -= 1f;
                paint.setTextSize(size);
            }
        }
        // Set only when different, since each setTextSize asks for a new layout.
        if (size != getTextSize()) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
