/*
 * Keeps lll holders weakly and clears all of them at once.
 */
package com.google.android.gms.internal;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class ll1 {
    private final Set<lll<?>> ʻ;

    public ll1() {
        // Backed by a WeakHashMap, so a holder that is no longer referenced elsewhere drops out
        // without being cleared.
        this.ʻ = Collections.newSetFromMap(new WeakHashMap());
    }

    public void ʻ() {
        for (lll clear : this.ʻ) {
            clear.ʻ();
        }
        // After each holder is cleared, the set is emptied so a later call clears nothing twice.
        this.ʻ.clear();
    }
}
