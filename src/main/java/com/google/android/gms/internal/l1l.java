/*
 * Base for objects bound to an lll holder, where ʻ() clears the listener stored in that holder.
 */
package com.google.android.gms.internal;

public abstract class l1l<A extends com.google.android.gms.common.api.o_2.o0_2, L> {
    private lll<L> ʻ;

    protected l1l(lll<L> holder) {
        this.ʻ = holder;
    }

    public void ʻ() {
        this.ʻ.ʻ();
    }
}
