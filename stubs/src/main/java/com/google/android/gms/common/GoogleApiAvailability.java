/*
 * Stand-in for Play services' availability check (com.google.android.gms.common.GoogleApiAvailability
 * of play-services-base 16.0.1), a device service that cannot answer here: it takes the library
 * class's place and reports Play services as installed and current. The rest is the library's
 * GoogleApiAvailabilityLight; only the members the app calls are written.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability extends GoogleApiAvailabilityLight {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    @Override
    public int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS, for any context. The library checks the installed Play services package
        // and can report it missing or out of date.
        return ConnectionResult.SUCCESS;
    }

    /** A plain dialog naming the error; the library's opens the store or settings. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage(getErrorString(errorCode)).create();
    }
}
