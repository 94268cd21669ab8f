/*
 * Shows messages through one shared Toast that later calls reuse. The first call creates it from
 * the application context. A new message updates its text and duration and shows it again, while
 * the same message repeated within 50 ms of the last message change is dropped. All state is
 * static and unsynchronized, and any exception falls back to a fresh toast that is not shared.
 */
package me.calbevel.easymark.util;

import android.content.Context;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Helper class for showing Toast to avoid duplicating Toast showing as many as possible.
 */
public class Toaster {

    /**
     * Whether Toaster is enabled to display message.
     */
    public static boolean enabled = true;

    /**
     * Current Toast to be displayed.
     */
    public static Toast toast;

    /**
     * Last message to be displayed.
     */
    public static String lastMessage = "";

    /**
     * Set only when the message changes, so the 50 ms window counts from the change, not from the
     * last show. Example: after a change to A at 1000, a repeat of A at 1030 is dropped (30 < 50)
     * and one at 1120 is shown. Creating the first toast leaves this at 0.
     */
    private static long lastTime;

    private static long currentTime;

    public static void showShort(Context context, CharSequence text) {
        // A null text throws NullPointerException here, outside the catch in show.
        show(context, text.toString(), Toast.LENGTH_SHORT);
    }

    public static void showShortRes(Context context, int textResourceId) {
        String text = context.getResources().getString(textResourceId);
        show(context, text, Toast.LENGTH_SHORT);
    }

    public static void showLong(Context context, CharSequence text) {
        show(context, text.toString(), Toast.LENGTH_LONG);
    }

    public static void showLongRes(Context context, int textResourceId) {
        String text = context.getResources().getString(textResourceId);
        show(context, text, Toast.LENGTH_LONG);
    }

    private static void show(Context context, String message, int duration) {
        try {
            if (!enabled || message == null || context == null) {
                return;
            }
            if (toast == null) {
                // Using the application context keeps the cached Toast from holding on to an
                // Activity; the gravity places it 300 pixels above the bottom.
                toast = Toast.makeText(context.getApplicationContext(), message, duration);
                toast.setGravity(Gravity.BOTTOM, 0, 300);
                toast.show();
                lastMessage = message;
            } else {
                if (lastMessage.equals(message)) {
                    currentTime = SystemClock.uptimeMillis();
                    if (currentTime - lastTime < 50) {
                        return; // Too quick click.
                    }
                    toast.show();
                } else {
                    lastTime = SystemClock.uptimeMillis();
                    lastMessage = message;
                    toast.setText(message);
                    toast.setDuration(duration);
                    toast.show();
                }
            }
        } catch (Exception e) {
            // The fallback builds a separate Toast without updating the cached one, and a failure
            // here is ignored.
            try {
                Toast.makeText(context.getApplicationContext(), message, duration).show();
            } catch (Exception ex) {
            }
        }
    }

}
