// Stand-in for PinLockView's IndicatorDots (com.andrognito.pinlockview, not served by a package
// registry): written from its one caller, PasswordActivity, and from PinLockView below.
package com.andrognito.pinlockview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of dots showing how many digits of the PIN are entered. Type 0 shows one dot per digit of
 * the PIN length (filled when entered); any other type shows only the entered digits.
 */
public class IndicatorDots extends LinearLayout {

    private int indicatorType = 0;
    private int pinLength = 4;
    private int filled = 0;

    public IndicatorDots(Context context) {
        this(context, null);
    }

    public IndicatorDots(Context context, AttributeSet attrs) {
        // The attrs go only to LinearLayout: dot size, spacing and indicator type set in XML are
        // not read, unlike the library's IndicatorDots, which takes them from its styled
        // attributes.
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        rebuild();
    }

    public void setIndicatorType(int type) {
        this.indicatorType = type;
        rebuild();
    }

    void setPinLength(int pinLength) {
        this.pinLength = pinLength;
        rebuild();
    }

    void updateDot(int length) {
        this.filled = length;
        rebuild();
    }

    private void rebuild() {
        removeAllViews();
        int size = (int) (14 * getResources().getDisplayMetrics().density);
        int margin = size / 2;
        int count = indicatorType == 0 ? pinLength : filled;
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setStroke(Math.max(1, size / 7), Color.WHITE);
            shape.setColor(i < filled ? Color.WHITE : Color.TRANSPARENT);
            dot.setBackground(shape);
            LayoutParams lp = new LayoutParams(size, size);
            lp.setMargins(margin, margin, margin, margin);
            addView(dot, lp);
        }
    }
}
