package me.calbevel.easymark.util;

import android.text.TextUtils;

/**
 * Tells web addresses from local paths.
 */
public class UrlUtils {

    public static boolean isUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String lower = url.trim().toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }
}
