// Stand-in for RxMarkdown's dark code theme (RxMarkdown is not served by Maven Central).
package com.yydcdut.rxmarkdown.theme;

/**
 * Light text on a dark background, for night mode.
 */
public class DarkTheme implements Theme {
    @Override
    public int getBackgroundColor() {
        return 0xFF272822;
    }

    @Override
    public int getTextColor() {
        return 0xFFF8F8F2;
    }
}
