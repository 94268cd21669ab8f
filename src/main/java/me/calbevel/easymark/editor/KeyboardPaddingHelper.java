/*
 * Keeps content clear of the soft keyboard by padding the bottom of a content view by the height
 * the window has lost. The constructor registers a global layout listener on the decor view, and
 * on each layout pass the listener compares the display height with the bottom of the visible
 * frame, then sets or clears the padding.
 */
package me.calbevel.easymark.editor;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

import me.calbevel.easymark.util.DisplayUtils;

/**
 * 键盘弹出后利用添加下padding来实现键盘和内容的充分利用
 */
public class KeyboardPaddingHelper {

    private View decorView;
    private View contentView;

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            decorView.getWindowVisibleDisplayFrame(r);
            //get screen height and calculate the difference with the useable area from the r
            int heightDiff = decorView.getContext().getResources().getDisplayMetrics().heightPixels - r.bottom;
            //if it could be a keyboard add the padding to the view
            if (heightDiff != 0 && contentView.getHeight() >= DisplayUtils.getScreenHeight(contentView.getContext()) - 100) {
                if(contentView.getPaddingBottom() != heightDiff) {
                    // setPadding also sets left, top and right to zero.
                    contentView.setPadding(0, 0, 0, heightDiff);
                }
            } else {
                if(contentView.getPaddingBottom() != 0) {
                    contentView.setPadding(0, 0, 0, 0);
                }
            }
        }
    };

    public KeyboardPaddingHelper(Activity activity, View contentView) {
        decorView = activity.getWindow().getDecorView();
        this.contentView = contentView;

        // The listener is registered only on API 20 (KITKAT_WATCH) and later, so older devices
        // never get the padding.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }
}
