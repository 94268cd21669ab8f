// Stand-in for PinLockView (com.andrognito.pinlockview, not served by a package registry): a
// number pad written from its one caller, PasswordActivity, with the finger button it shows.
package com.andrognito.pinlockview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A pad of ten digit buttons, a delete button and a finger button. Digits are collected up to the
 * PIN length; the listener hears each change and the complete PIN. Each button's text is its
 * label ("0" to "9", "DEL", "FINGER"), so a person (or a script) can press it by its text.
 */
public class PinLockView extends LinearLayout {

    private static final String DELETE_TEXT = "DEL";
    private static final String FINGER_TEXT = "FINGER";

    private final StringBuilder pin = new StringBuilder();
    private int pinLength = 4;
    private int textColor = Color.WHITE;
    private boolean showDeleteButton = true;
    private boolean alwaysShowDeleteButton = false;
    private boolean showFingerButton = true;

    private PinLockListener pinLockListener;
    private IndicatorDots indicatorDots;

    private final Button[] digitButtons = new Button[10];
    private Button deleteButton;
    private Button fingerButton;

    public PinLockView(Context context) {
        this(context, null);
    }

    /**
     * Unlike the library's PinLockView, a RecyclerView that reads the PIN length, text colour and
     * button settings from XML attributes, this stub builds plain buttons and passes attrs only to
     * LinearLayout.
     */
    public PinLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        buildPad();
        updateButtons();
    }

    private void buildPad() {
        // rows 1-2-3, 4-5-6, 7-8-9, finger-0-delete
        for (int row = 0; row < 3; row++) {
            LinearLayout line = newRow();
            for (int col = 1; col <= 3; col++) {
                line.addView(newDigit(row * 3 + col), cell());
            }
        }
        LinearLayout last = newRow();
        fingerButton = newButton(FINGER_TEXT);
        last.addView(fingerButton, cell());
        last.addView(newDigit(0), cell());
        deleteButton = newButton(DELETE_TEXT);
        // Only a click is handled here; the library also clears the whole PIN and reports onEmpty
        // on a long press of the delete button, which this stub doesn't do.
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDigit();
            }
        });
        last.addView(deleteButton, cell());
    }

    private LinearLayout newRow() {
        LinearLayout line = new LinearLayout(getContext());
        line.setOrientation(HORIZONTAL);
        line.setGravity(Gravity.CENTER);
        addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return line;
    }

    private LayoutParams cell() {
        return new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
    }

    private Button newDigit(final int digit) {
        Button button = newButton(String.valueOf(digit));
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                enterDigit(digit);
            }
        });
        digitButtons[digit] = button;
        return button;
    }

    private Button newButton(String text) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setAllCaps(false);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setTextColor(textColor);
        return button;
    }

    private void enterDigit(int digit) {
        if (pin.length() >= pinLength) {
            return;
        }
        pin.append(digit);
        changed();
        if (pin.length() == pinLength && pinLockListener != null) {
            pinLockListener.onComplete(pin.toString());
        }
    }

    private void deleteDigit() {
        if (pin.length() == 0) {
            return;
        }
        pin.deleteCharAt(pin.length() - 1);
        changed();
        if (pin.length() == 0 && pinLockListener != null) {
            pinLockListener.onEmpty();
        }
    }

    private void changed() {
        if (indicatorDots != null) {
            indicatorDots.updateDot(pin.length());
        }
        updateButtons();
        if (pinLockListener != null) {
            pinLockListener.onPinChange(pin.length(), pin.toString());
        }
    }

    private void updateButtons() {
        boolean deleteShown = showDeleteButton && (alwaysShowDeleteButton || pin.length() > 0);
        deleteButton.setVisibility(deleteShown ? VISIBLE : INVISIBLE);
        fingerButton.setVisibility(showFingerButton ? VISIBLE : INVISIBLE);
    }

    /** Clears the PIN entered so far. */
    public void resetPinLockView() {
        pin.setLength(0);
        if (indicatorDots != null) {
            indicatorDots.updateDot(0);
        }
        updateButtons();
    }

    public void attachIndicatorDots(IndicatorDots dots) {
        this.indicatorDots = dots;
        dots.setPinLength(pinLength);
        dots.updateDot(pin.length());
    }

    public void setPinLockListener(PinLockListener listener) {
        this.pinLockListener = listener;
    }

    public void setPinLength(int pinLength) {
        this.pinLength = pinLength;
        if (indicatorDots != null) {
            indicatorDots.setPinLength(pinLength);
        }
        resetPinLockView();
    }

    public void setTextColor(int color) {
        this.textColor = color;
        for (Button b : digitButtons) {
            b.setTextColor(color);
        }
        deleteButton.setTextColor(color);
        fingerButton.setTextColor(color);
    }

    public void setShowDeleteButton(boolean show) {
        this.showDeleteButton = show;
        updateButtons();
    }

    public void setAlwaysShowDeleteButton(boolean always) {
        this.alwaysShowDeleteButton = always;
        updateButtons();
    }

    public void setShowFingerButton(boolean show) {
        this.showFingerButton = show;
        updateButtons();
    }
}
