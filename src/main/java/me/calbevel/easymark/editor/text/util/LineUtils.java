/*
 * Two character scans from an index, one backward to the previous '\n' and one forward to the
 * next, give the bounds of the line as markers just outside its text.
 */
package me.calbevel.easymark.editor.text.util;

/**
 * Line bounds inside a text.
 */
public class LineUtils {

    /**
     * The index just before the first character of the line holding index: the previous line
     * break, or -1 on the first line.
     */
    public static int findLineStart(CharSequence text, int index) {
        // Clamped to the text length, and the character at index itself is not checked. In
        // "ab\ncd" with index 4, i starts at 3 and stops at the '\n' at 2; with index 2 (the '\n')
        // it runs down to -1.
        int i = Math.min(index, text.length()) - 1;
        while (i >= 0 && text.charAt(i) != '\n') {
            i--;
        }
        return i;
    }

    /**
     * The index of the last character of the line holding index (the one before its line break, or
     * the text's last one); index + 1 is the end of that line.
     */
    public static int findLineEnd(CharSequence text, int index) {
        // A negative index starts at 0. In "ab\ncd", index 0 stops at the '\n' at 2 and returns 1;
        // on an empty text the result is -1.
        int i = Math.max(index, 0);
        while (i < text.length() && text.charAt(i) != '\n') {
            i++;
        }
        return i - 1;
    }
}
