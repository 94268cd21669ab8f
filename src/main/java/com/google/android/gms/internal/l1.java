/*
 * Implements ili for an owner ill by running API operations on connected clients and turning
 * dead-binder failures and suspensions into owner callbacks. Field ʼ marks a pending state that
 * ʼ() enters when ˈ.ـ() returns true. ʽ() leaves that state by posting a null-hint callback to ˉ.
 * ʾ() leaves it by calling ˈ.ˊ.ʻ() and then checking again through ʼ(). A suspension clears the
 * owner's connection result and forwards the cause together with the flag.
 */
package com.google.android.gms.internal;

import android.os.Bundle;
import android.os.DeadObjectException;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;

public class l1 implements ili {
    private boolean ʼ;
    private final ill ʻ;

    public l1(ill owner) {
        this.ʼ = false;
        this.ʻ = owner;
    }

    // Runs the operation on its client; fails it with status 17 when the client
    // is not connected but its key is registered in the owner's map.
    private <A extends com.google.android.gms.common.api.o_2.o0_2> void ʼ(ooo.o_2<? extends com.google.android.gms.common.api.o0o, A> baseImpl) throws DeadObjectException {
        // Every operation is handed to ˈ.ˊ before the connection check, including operations that
        // then fail with status 17.
        this.ʻ.ˈ.ˊ.ʻ(baseImpl);
        // The client is found by the key that the operation returns from ʼ().
        com.google.android.gms.common.api.o_2.o0o client = this.ʻ.ˈ.ʻ(baseImpl.ʼ());
        if (!(client.ˈ() || !this.ʻ.ʼ.containsKey(baseImpl.ʼ()))) {
            baseImpl.ʽ(new Status(17));
        } else if (client instanceof com.google.android.gms.common.internal.i) {
            ((ooo.o_2) baseImpl).ʼ((com.google.android.gms.common.api.o_2.o0_2) ((com.google.android.gms.common.internal.i) client).ʿ());
        } else {
            ((ooo.o_2) baseImpl).ʼ(client);
        }
    }

    @Override
    public <A extends com.google.android.gms.common.api.o_2.o0_2, T extends ooo.o_2<? extends com.google.android.gms.common.api.o0o, A>> T ʻ(T t) {
        try {
            ʼ(t);
        } catch (DeadObjectException e) {
            // The remote service died: report the connection as suspended with cause 1.
            this.ʻ.ʻ(new ill.o_2(this) {
                @Override
                public void ʻ() {
                    l1.this.ʻ(1);
                }
            });
        }
        // The same operation is returned whether it ran or hit a dead binder.
        return t;
    }

    @Override
    public void ʻ() {
    }

    @Override
    public void ʻ(int cause) {
        this.ʻ.ʻ((ConnectionResult) null);
        // The pending flag is passed along so ˉ can tell whether the suspension came during the
        // pending state.
        this.ʻ.ˉ.ʻ(cause, this.ʼ);
    }

    @Override
    public void ʻ(Bundle connectionHint) {
    }

    @Override
    public void ʻ(ConnectionResult result, com.google.android.gms.common.api.o_2<?> client, boolean api) {
    }

    @Override
    public boolean ʼ() {
        // While already pending, nothing is done and false is returned.
        if (this.ʼ) {
            return false;
        }
        // Entering the pending state calls each callback in ˈ.ˉ once, because the flag blocks
        // repeats until ʽ() or ʾ() clears it.
        if (this.ʻ.ˈ.ـ()) {
            this.ʼ = true;
            for (h callback : this.ʻ.ˈ.ˉ) {
                callback.ʻ();
            }
            return false;
        }
        // Otherwise the connection result is cleared and true is returned.
        this.ʻ.ʻ((ConnectionResult) null);
        return true;
    }

    @Override
    public void ʽ() {
        // The null hint is posted only when leaving the pending state, so a call while not pending
        // does nothing.
        if (this.ʼ) {
            this.ʼ = false;
            this.ʻ.ʻ(new ill.o_2(this) {
                @Override
                public void ʻ() {
                    l1.this.ʻ.ˉ.ʻ((Bundle) null);
                }
            });
        }
    }

    /**
     * Leaves the pending state and runs ʼ() again, which enters it once more if ˈ.ـ() still
     * returns true.
     */
    void ʾ() {
        if (this.ʼ) {
            this.ʼ = false;
            this.ʻ.ˈ.ˊ.ʻ();
            ʼ();
        }
    }
}
