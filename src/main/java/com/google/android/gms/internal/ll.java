/*
 * Provides an o0_2 client for cases where the client cannot be used, carrying a message given at
 * construction.
 */
package com.google.android.gms.internal;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;

import java.io.FileDescriptor;
import java.io.PrintWriter;

// Client stub whose every operation throws the stored exception.
public class ll extends com.google.android.gms.common.api.o0_2 {
    /**
     * One exception is created at construction and thrown by every override, so repeated calls
     * throw the same object.
     */
    private final UnsupportedOperationException ʻ;

    public ll(String message) {
        // The stack trace is recorded here in the constructor, not at the call that throws, so it
        // points to where this stub was built.
        this.ʻ = new UnsupportedOperationException(message);
    }

    @Override
    public void registerConnectionFailedListener(com.google.android.gms.common.api.o0_2.o0_3 listener) {
        throw this.ʻ;
    }

    @Override
    public void unregisterConnectionFailedListener(com.google.android.gms.common.api.o0_2.o0_3 listener) {
        throw this.ʻ;
    }

    @Override
    public void ʻ(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        throw this.ʻ;
    }

    @Override
    public void ʿ() {
        throw this.ʻ;
    }

    @Override
    public ConnectionResult ˆ() {
        throw this.ʻ;
    }

    @Override
    public void ˈ() {
        throw this.ʻ;
    }

    @Override
    public com.google.android.gms.common.api.ooo<Status> ˉ() {
        throw this.ʻ;
    }
}
