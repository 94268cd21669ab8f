// Stand-in for RxMarkdown's link click callback (RxMarkdown is not served by Maven Central).
package com.yydcdut.rxmarkdown.callback;

import android.view.View;

/**
 * Told when a rendered link is tapped.
 */
public interface OnLinkClickCallback {
    void onLinkClicked(View view, String link);
}
