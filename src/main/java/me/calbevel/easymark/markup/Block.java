/*
 * Holds one piece of editor text as a plain string; subclasses change how the text is produced,
 * compared and measured for resources, metadata and plain text.
 */
package me.calbevel.easymark.markup;

/**
 * 简单编辑器下，文本块的超类
 */
public class Block {
    protected String text = "";

    Block(String text) {
        setText(text);
    }

    public String getText() {
        return text;
    }

    final protected void setText(String text) {
        this.text = text;
    }

    public boolean equals(Object other) {
        return other instanceof Block && ((Block)other).getText().equals(text);
    }

    public int length() {
        // A null text counts as length zero.
        return text != null ? text.length() : 0;
    }

    @Override
    public String toString() {
        return text;
    }
}
