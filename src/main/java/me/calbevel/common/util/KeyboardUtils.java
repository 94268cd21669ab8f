/*
 * Wraps InputMethodManager. Showing first focuses the view and then asks for the keyboard, and
 * hiding uses the view's window token. The Activity overload picks a view to hide from, and
 * isKeyboardShown estimates whether the keyboard is up from the window's visible frame.
 */
package me.calbevel.common.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import me.calbevel.easymark.settings.AppPreferences;

/**
 * Shows, hides and toggles the soft keyboard.
 */
public class KeyboardUtils {

    private static InputMethodManager imm(Context context) {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public static void showKeyboard(View view) {
        if (view == null) {
            return;
        }
        // The view is focused first, since the keyboard is shown for the focused view.
        view.requestFocus();
        imm(view.getContext()).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        imm(view.getContext()).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            // With no focused view, the decor view still supplies a window token.
            view = activity.getWindow().getDecorView();
        }
        hideKeyboard(view);
    }

    public static void hideSoftKeyboard(Activity activity) {
        hideKeyboard(activity);
    }

    /**
     * The keyboard counts as shown when it covers more than a quarter of the window's root view.
     */
    public static boolean isKeyboardShown(Activity activity) {
        if (activity == null) {
            return false;
        }
        View root = activity.getWindow().getDecorView().getRootView();
        Rect visible = new Rect();
        root.getWindowVisibleDisplayFrame(visible);
        int height = root.getHeight();
        // Example: a root 1920 high with a visible bottom of 1000 leaves 920 covered, which is
        // more than 480, so the keyboard counts as shown. A root with height 0, not yet laid out,
        // gives false.
        return height > 0 && height - visible.bottom > height / 4;
    }

    public static void toggleKeyboard() {
        // Uses the application context from AppPreferences, so no activity is needed.
        imm(AppPreferences.getAppContext()).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
}
