/*
 * Caches display metrics in static fields the first time init runs; later init calls return early,
 * so the values from the first context are kept. getScreenHeight throws IllegalStateException
 * until init has run.
 */
package me.calbevel.easymark.editor.ui.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 缓存屏幕尺寸信息，使用前需先调用 init
 */
public final class ScreenUtils {

    private static float density;
    private static float scaledDensity;
    private static int widthPixels;
    private static int heightPixels;

    private static boolean initialized;

    private static void checkInitialized() {
        if (!initialized) {
            throw new IllegalStateException("ViewUtil还未初始化");
        }
    }

    public static void init(Context context) {
        // Returning early keeps the first captured metrics even if a later context reports
        // different ones.
        if (initialized) return;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        density = metrics.density;
        scaledDensity = metrics.scaledDensity;
        widthPixels = metrics.widthPixels;
        heightPixels = metrics.heightPixels;
        initialized = true;
    }

    /**
     * 获取屏幕高度
     * @return 屏幕高度
     */
    public static int getScreenHeight() {
        checkInitialized();
        return heightPixels;
    }
}
