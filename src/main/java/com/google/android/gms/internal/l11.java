/*
 * Holds one public, mutable l1l reference and has no behavior of its own.
 */
package com.google.android.gms.internal;

public final class l11 {
    public l1l<com.google.android.gms.common.api.o_2.o0_2, ?> ʻ;
}
