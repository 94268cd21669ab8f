/*
 * Turns a stored language setting into a Locale and makes it both the JVM default and the locale
 * of the given context's resources, so strings looked up afterwards come from that language.
 */
package me.calbevel.easymark.about;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Applies the app language chosen in the settings.
 */
public class LanguageHelper {

    /**
     * An empty language keeps the system's. A value is a language code, optionally followed by a
     * region ("zh_CN", "zh-rTW", "en").
     */
    public static void apply(Context context, String language) {
        if (TextUtils.isEmpty(language)) {
            return;
        }
        // The separator, with an optional r after it, is split off once: "zh_CN" and "zh-rTW" give
        // [zh, CN] and [zh, TW], while "en" stays one part and gets no region.
        String[] parts = language.split("[_-]r?", 2);
        Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        // The current configuration is copied so that only its locale changes before it is written
        // back.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
