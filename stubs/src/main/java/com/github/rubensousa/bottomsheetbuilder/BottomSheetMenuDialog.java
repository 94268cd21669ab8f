// Stand-in for BottomSheetBuilder's dialog (not served by Maven Central); hands on to design's BottomSheetDialog.
package com.github.rubensousa.bottomsheetbuilder;

import android.content.Context;
import android.support.design.widget.BottomSheetDialog;

/**
 * A bottom sheet dialog (design's BottomSheetDialog) that shows a menu or any content view.
 */
public class BottomSheetMenuDialog extends BottomSheetDialog {

    public BottomSheetMenuDialog(Context context) {
        super(context);
    }

    /**
     * How much the screen behind the sheet is dimmed, from 0 (not at all) to 1 (black).
     */
    public void setDimAmount(float amount) {
        if (getWindow() != null) {
            getWindow().setDimAmount(amount);
        }
    }
}
