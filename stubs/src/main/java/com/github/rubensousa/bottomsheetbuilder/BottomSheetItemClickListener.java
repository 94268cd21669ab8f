// Stand-in for BottomSheetBuilder's item click listener (not served by Maven Central).
package com.github.rubensousa.bottomsheetbuilder;

import android.view.MenuItem;

/**
 * Told which menu item of a bottom sheet was tapped.
 */
public interface BottomSheetItemClickListener {
    void onBottomSheetItemClick(MenuItem item);
}
