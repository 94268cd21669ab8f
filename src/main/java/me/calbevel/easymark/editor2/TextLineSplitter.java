/*
 * Breaks laid-out TextViews inside a LineContainer into one TextLine view per visual line.
 * splitIntoLines walks the Layout's line ends, copies each slice into a TextLine built from the
 * source view and drops a trailing newline. splitTextViews then swaps each such TextView for its
 * lines at the same position.
 */
package me.calbevel.easymark.editor2;

import android.text.Layout;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

class TextLineSplitter {

    private static List<View> splitIntoLines(TextView textView) {
        List<View> lines = new ArrayList<>();
        Layout layout = textView.getLayout();
        if (layout != null) {
            int lineCount = layout.getLineCount();
            CharSequence text = layout.getText();
            int start = 0;
            int end = 0;
            // Each line runs from the previous line's end to getLineEnd(i), which includes a
            // trailing newline if the line has one.
            for (int i = 0; i < lineCount; i++) {
                end = layout.getLineEnd(i);
                CharSequence lineText = text.subSequence(start, end);
                TextLine textLine = TextLine.from(textView);
                start = end;

                // A line ending in "\n" keeps the break as a flag instead of as text; a line
                // wrapped without a newline is marked as having none.
                if (lineText.length() > 0
                        && lineText.subSequence(lineText.length() - 1, lineText.length()).toString().equals("\n")) {
                    CharSequence removedLbText = lineText.subSequence(0, lineText.length() - 1);
                    textLine.setText(removedLbText);
                } else {
                    textLine.setLineBreak(false);
                    textLine.setText(lineText);
                }

                lines.add(textLine);
            }
        }
        return lines;
    }

    static void splitTextViews(LineContainer lineContainer) {
        // Replace each laid-out TextView with one view per line
        for (int i = 0, size = lineContainer.getChildCount(); i < size; i++) {
            View view = lineContainer.getChildAt(i);
            if (view instanceof TextView) {
                TextView tv = (TextView) view;
                if (tv.getLayout() != null) {
                    List<View> lines = splitIntoLines(tv);

                    // A group of lines followed by another child ends with a line break, even if
                    // its text had none.
                    if (i + 1 < lineContainer.getChildCount()) {
                        TextLine lastLine = (TextLine) lines.get(lines.size() - 1);
                        lastLine.setLineBreak(true);
                    }

                    lineContainer.removeView(view);
                    lineContainer.addViews(lines, null, i);

                    // Skips past the inserted views: a 3-line view at index 2 of 5 children moves
                    // i to 4 and size to 7, so the next pass reads the child that was at index 3.
                    i += lines.size() - 1;
                    size += (lines.size() - 1);
                }
            }
        }
    }
}
