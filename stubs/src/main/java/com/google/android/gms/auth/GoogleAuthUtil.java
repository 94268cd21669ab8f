/*
 * Stand-in for Play services' token service (com.google.android.gms.auth.GoogleAuthUtil of
 * play-services-auth-base 16.0.0), a device service that cannot answer here: it takes the library
 * class's place, and the Drive credential (google-api-client-android's GoogleAccountCredential)
 * gets its OAuth token from it. Every account is handed one fixed token, which the Drive stand-in
 * server (stubs.drive.DriveStubServer) accepts. Only the members the library calls are written.
 */
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

    private static final String TOKEN = "stand-in-token";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        // Context, account and scope are ignored. The library's getToken asks Play services and
        // can throw when it gets no token.
        return TOKEN;
    }

    /** Nothing to forget: the token stays the same. */
    public static void invalidateToken(Context context, String token) {
    }
}
