/*
 * Reports every selection change to one optional listener by forwarding the framework's
 * onSelectionChanged hook after its normal handling. When the cursor is a plain caret, selStart
 * equals selEnd.
 */
package me.calbevel.easymark.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * An EditText that tells a listener whenever its cursor (selection) moves.
 */
public class CursorWatcherEditText extends AppCompatEditText {

    public interface OnCursorChangedListener {
        void onCursorChanged(int selStart, int selEnd);
    }

    private OnCursorChangedListener onCursorChangedListener;

    public CursorWatcherEditText(Context context) {
        super(context);
    }

    public CursorWatcherEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CursorWatcherEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnCursorChangedListener(OnCursorChangedListener listener) {
        // Only one listener is kept; a new one replaces the old and null stops the reports.
        this.onCursorChangedListener = listener;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // The framework updates its selection state first, so the listener sees it already
        // applied.
        super.onSelectionChanged(selStart, selEnd);
        // called from the TextView constructor too, before the listener field is set
        if (onCursorChangedListener != null) {
            onCursorChangedListener.onCursorChanged(selStart, selEnd);
        }
    }
}
