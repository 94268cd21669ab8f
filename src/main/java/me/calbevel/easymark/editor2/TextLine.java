/*
 * from() copies the look of a source text view so that a stack of these lines looks like the block
 * they came from. It drops the top and bottom padding so the lines sit tight together. The newline
 * flag starts true and is read and written through the accessors, or directly by code in this
 * package.
 */
package me.calbevel.easymark.editor2;

import android.content.Context;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One visual line of a text block, shown read-only while a block is dragged (TextLineSplitter
 * makes them, NoteEditor merges runs of them back into text blocks). newline tells whether a line
 * break follows this line in the note's text.
 */
public class TextLine extends TextView {

    boolean newline = true;

    public TextLine(Context context) {
        super(context);
    }

    /**
     * A line styled like the given text view: same typeface, size, colour, padding and spacing.
     */
    static TextLine from(TextView source) {
        TextLine line = new TextLine(source.getContext());
        line.setTypeface(source.getTypeface());
        // getTextSize is in pixels, so the size is set in px to match it exactly instead of being
        // scaled again as sp.
        line.setTextSize(TypedValue.COMPLEX_UNIT_PX, source.getTextSize());
        line.setTextColor(source.getCurrentTextColor());
        line.setIncludeFontPadding(source.getIncludeFontPadding());
        line.setLineSpacing(source.getLineSpacingExtra(), source.getLineSpacingMultiplier());
        // Vertical padding is dropped so the block's top and bottom padding does not repeat
        // between stacked lines.
        line.setPadding(source.getPaddingLeft(), 0, source.getPaddingRight(), 0);
        line.setSingleLine(false);
        line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return line;
    }

    public void setLineBreak(boolean newline) {
        this.newline = newline;
    }

    public boolean hasLineBreak() {
        return newline;
    }
}
