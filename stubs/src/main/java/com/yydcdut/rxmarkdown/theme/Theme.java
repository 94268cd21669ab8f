// Stand-in for RxMarkdown's code block colour theme (RxMarkdown is not served by Maven Central).
package com.yydcdut.rxmarkdown.theme;

/**
 * Colours of fenced code blocks.
 */
public interface Theme {
    int getBackgroundColor();

    int getTextColor();
}
