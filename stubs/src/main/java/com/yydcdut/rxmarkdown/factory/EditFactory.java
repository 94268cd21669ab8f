// Stand-in for RxMarkdown's EditText factory (RxMarkdown is not served by Maven Central).
package com.yydcdut.rxmarkdown.factory;

/**
 * Renders for editing: every character stays, the Markdown is styled with spans.
 */
public class EditFactory implements MarkdownFactory {
    public static EditFactory create() {
        return new EditFactory();
    }

    @Override
    public boolean isEditable() {
        return true;
    }
}
