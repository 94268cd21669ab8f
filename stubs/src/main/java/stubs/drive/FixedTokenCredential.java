/*
 * Stand-in for Google's sign-in token service: the Drive credential whose OAuth token comes from
 * Play services (GoogleAuthUtil.getToken) in the library's GoogleAccountCredential. Here every
 * request carries a fixed token, which the Drive stand-in server (DriveStubServer) accepts. The
 * account is still chosen and kept by the library class, from the device's AccountManager.
 */
package stubs.drive;

import android.content.Context;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.Joiner;

import java.util.Collection;

public class FixedTokenCredential extends GoogleAccountCredential {

    public static final String TOKEN = "stand-in-token";

    public FixedTokenCredential(Context context, String scope) {
        super(context, scope);
    }

    /** As GoogleAccountCredential.usingOAuth2, with the fixed token. */
    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new FixedTokenCredential(context, "oauth2: " + Joiner.on(' ').join(scopes));
    }

    @Override
    public String getToken() {
        return TOKEN;
    }
}
