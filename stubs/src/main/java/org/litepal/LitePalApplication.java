// Stand-in for LitePal's org.litepal.LitePalApplication (LitePal is not served by Maven Central):
// an Application that keeps itself as the context the database layer (crud.DataSupport) opens
// its SQLite database with.
package org.litepal;

import android.app.Application;
import android.content.Context;

public class LitePalApplication extends Application {

    private static Context sContext;

    public LitePalApplication() {
        sContext = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = this;
    }

    public static Context getContext() {
        return sContext;
    }
}
