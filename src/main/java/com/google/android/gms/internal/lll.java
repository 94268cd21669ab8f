/*
 * Holds one listener reference that ʻ() drops; the field is volatile, so other threads see the
 * null written there.
 */
package com.google.android.gms.internal;

public final class lll<L> {
    private volatile L ʻ;

    /**
     * Key that pairs a listener object with a String; hashCode uses identityHashCode so that it
     * agrees with the identity-based equals.
     */
    public static final class o_2<L> {
        private L ʻ;
        private String ʼ;

        // Listeners are compared by identity.
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof o_2)) {
                return false;
            }
            o_2 listenerKey = (o_2) o;
            // Throws NullPointerException if this key's string is null.
            if (this.ʻ == listenerKey.ʻ && this.ʼ.equals(listenerKey.ʼ)) {
                return true;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return (System.identityHashCode(this.ʻ) * 31) + this.ʼ.hashCode();
        }
    }

    public void ʻ() {
        this.ʻ = null;
    }
}
