// Stand-in for RxMarkdown's factory type (RxMarkdown is not served by Maven Central).
package com.yydcdut.rxmarkdown.factory;

/**
 * Decides how the Markdown symbols are treated: kept and styled for editing (EditFactory), or
 * styled for reading (TextFactory).
 */
public interface MarkdownFactory {
    /**
     * True when the text is being edited: no character of the text is removed.
     */
    boolean isEditable();
}
