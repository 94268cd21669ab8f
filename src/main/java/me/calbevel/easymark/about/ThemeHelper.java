/*
 * Stores the day or night choice in the "Theme" preferences as CurrentTheme: 0 means day and any
 * other value means night. The choice is applied through AppCompatDelegate and cached in a static
 * flag. The flag starts false, so applyTheme should run before isNightMode is read.
 */
package me.calbevel.easymark.about;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.support.v7.app.AppCompatDelegate;

import me.calbevel.easymark.R;

/**
 * 管理App显示的主题
 */

public class ThemeHelper {
    private static boolean nightMode;

    public static void applyTheme(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("Theme", Context.MODE_PRIVATE);
        // A missing value counts as day.
        int theme = preferences.getInt("CurrentTheme", 0);
        if (theme == 0) {
            // 日间模式
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else {
            // 夜间模式
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }
        nightMode = theme != 0;
    }

    public static void toggleTheme(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences("Theme", Context.MODE_PRIVATE);
        // The decision comes from the activity's current configuration, not the stored value, so
        // the toggle flips what is actually shown.
        int uiMode = activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (uiMode == Configuration.UI_MODE_NIGHT_YES) {
            // 当前为夜间模式
            preferences.edit().putInt("CurrentTheme", 0).apply();
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            nightMode = false;
        } else {
            // 当前为日间模式
            preferences.edit().putInt("CurrentTheme", 1).apply();
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            nightMode = true;
        }
        activity.getWindow().setWindowAnimations(R.style.WindowAnimationFadeInOut);
        // Recreating the activity applies the new mode, using the fade animation set just before.
        activity.recreate();
    }

    public static boolean isNightMode() {
        return nightMode;
    }
}
