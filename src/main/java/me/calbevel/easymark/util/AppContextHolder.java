/*
 * Keeps the application context in a static field; getAppContext returns null until setAppContext
 * has been called with the Application.
 */
package me.calbevel.easymark.util;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

public class AppContextHolder {

    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    public static void setAppContext(Application application) {
        appContext = application.getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

}
