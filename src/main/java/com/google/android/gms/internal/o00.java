/*
 * Forwards one client's connection callbacks to an attached i helper. ʻ(i) must be called before
 * any callback arrives. Each callback first passes the helper to o0_2.ʻ with a message that asks
 * for it to be attached before connecting. Only failures are tagged with the client and its
 * auto-managed flag.
 */
package com.google.android.gms.internal;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

public class o00 implements com.google.android.gms.common.api.o0_2.o0_3, com.google.android.gms.common.api.o0_2.oo_2 {
    private i ʽ;
    public final com.google.android.gms.common.api.o_2<?> ʻ;
    private final boolean ʼ;

    public o00(com.google.android.gms.common.api.o_2<?> client, boolean autoManaged) {
        this.ʻ = client;
        this.ʼ = autoManaged;
    }

    private void ʻ() {
        com.google.android.gms.common.internal.o0_2.ʻ(this.ʽ, "Callbacks must be attached to a ClientConnectionHelper instance before connecting the client.");
    }

    @Override
    public void ʻ(int cause) {
        ʻ();
        this.ʽ.ʻ(cause);
    }

    @Override
    public void ʻ(Bundle connectionHint) {
        ʻ();
        this.ʽ.ʻ(connectionHint);
    }

    @Override
    public void ʻ(ConnectionResult result) {
        ʻ();
        // Failures carry the client and the flag, so the helper receives which client failed and
        // how it is managed.
        this.ʽ.ʻ(result, this.ʻ, this.ʼ);
    }

    public void ʻ(i helper) {
        this.ʽ = helper;
    }
}
