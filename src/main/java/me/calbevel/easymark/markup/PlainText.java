/*
 * Unmarked text block with a flag that joinBlocks reads to decide whether a newline follows the
 * text.
 */
package me.calbevel.easymark.markup;

/**
 * 简单编辑器下，无标记文本块
 */
public class PlainText extends Block {
    private boolean newline   = true; // 是否需要在文本后追加一个换行符，默认true

    public PlainText(String text) {
        super(text);
    }

    /**
     * Two plain blocks are equal only when both their text and their newline flag match.
     */
    public boolean equals(Object other) {
        return (other instanceof PlainText)
                && (((PlainText)other).text.equals(text)
                && ((PlainText)other).newline == newline);
    }

    public boolean getNewline() {
        return newline;
    }

    public void setNewline(boolean newline) {
        this.newline = newline;
    }
}
