/*
 * Supplies the current wall-clock time in milliseconds through the oo0 interface, using one shared
 * instance.
 */
package com.google.android.gms.common.util;

// Singleton backed by System.currentTimeMillis().
public class o0o implements oo0 {
    private static o0o ʻ;

    static {
        ʻ = new o0o();
    }

    /**
     * Private, so ʼ() hands out only the instance built in the static initializer.
     */
    private o0o() {
    }

    public static oo0 ʼ() {
        return ʻ;
    }

    @Override
    public long ʻ() {
        return System.currentTimeMillis();
    }
}
