// Stand-in for RxMarkdown's light code theme (RxMarkdown is not served by Maven Central).
package com.yydcdut.rxmarkdown.theme;

/**
 * Dark text on a light grey background.
 */
public class LightTheme implements Theme {
    @Override
    public int getBackgroundColor() {
        return 0xFFF0F0F0;
    }

    @Override
    public int getTextColor() {
        return 0xFF333333;
    }
}
