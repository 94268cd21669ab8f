/*
 * Looks up an installed package's ApplicationInfo through ai and reports whether the 0x200000 bit
 * is set in its flags.
 */
package com.google.android.gms.common.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.internal.ai;

public class ooo {
    public static boolean ʻ(Context context, String packageName) {
        boolean isSystemPackage = false;
        "com.google.android.gms".equals(packageName);
        try {
            // 0x200000 (2097152) is ApplicationInfo.FLAG_STOPPED
            if ((ai.ʼ(context).ʻ(packageName, 0).flags & 2097152) != 0) {
                isSystemPackage = true;
            }
            return isSystemPackage;
        } catch (PackageManager.NameNotFoundException e) {
            return isSystemPackage;
        }
    }
}
