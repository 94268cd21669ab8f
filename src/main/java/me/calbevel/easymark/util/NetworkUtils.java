/*
 * Answers connectivity questions by fetching the ConnectivityManager through AppContextHolder's
 * application context on every call and inspecting the active network. Nothing is cached, so each
 * answer reflects the moment of the call.
 */
package me.calbevel.easymark.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state of the device, read through the application context.
 */
public class NetworkUtils {

    private static NetworkInfo activeNetwork() {
        Context context = AppContextHolder.getAppContext();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may give no manager; a null here makes both public checks report false.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
