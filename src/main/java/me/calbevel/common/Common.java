/*
 * Holds the application context that init stores in a static field. getContext, getString and
 * getResourceString all read that field, so init must run before any of them.
 */
package me.calbevel.common;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application context for the shared modules and reads string resources through it.
 */
public class Common {

    private static Context appContext;

    public static void init(Application application) {
        appContext = application.getApplicationContext();
    }

    public static Context getContext() {
        return appContext;
    }

    public static String getString(int resId) {
        return appContext.getString(resId);
    }

    public static String getResourceString(int resId) {
        return appContext.getResources().getString(resId);
    }
}
