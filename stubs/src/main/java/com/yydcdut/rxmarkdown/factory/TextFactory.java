// Stand-in for RxMarkdown's TextView factory (RxMarkdown is not served by Maven Central).
package com.yydcdut.rxmarkdown.factory;

/**
 * Renders for reading: the Markdown symbols are hidden.
 */
public class TextFactory implements MarkdownFactory {
    public static TextFactory create() {
        return new TextFactory();
    }

    @Override
    public boolean isEditable() {
        return false;
    }
}
