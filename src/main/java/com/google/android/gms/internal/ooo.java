/*
 * Defines the base API operation o_2, which stores the API it targets and that API's client key.
 * It runs itself against a client through the subclass's ʻ(A) and turns remote errors into failed
 * Status results through ʽ(Status). oo_2 is the callback that delivers a result.
 */
package com.google.android.gms.internal;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

public class ooo {

    public static abstract class o_2<R extends com.google.android.gms.common.api.o0o, A extends com.google.android.gms.common.api.o_2.o0_2> extends o0o<R> implements ooo.oo_2 {
        private final com.google.android.gms.common.api.o_2.ooo<A> ʾ;
        private final com.google.android.gms.common.api.o_2<?> ʿ;

        protected o_2(com.google.android.gms.common.api.o_2<?> api, com.google.android.gms.common.api.o0_2 googleApiClient) {
            // The GoogleApiClient goes through o0_2.ʻ with a not-null message before the
            // superclass receives it.
            super(com.google.android.gms.common.internal.o0_2.ʻ(googleApiClient, "GoogleApiClient must not be null"));
            // The key comes from the API's ʽ() and is cast without a check to the client type A.
            this.ʾ = (com.google.android.gms.common.api.o_2.ooo<A>) api.ʽ();
            this.ʿ = api;
        }

        private void ʻ(RemoteException remoteException) {
            // Remote failures become status code 8, carrying the exception's localized message.
            ʽ(new Status(8, remoteException.getLocalizedMessage(), null));
        }

        protected abstract void ʻ(A client);

        @Override
        public void ʻ(Object result) {
            // Under erasure this cast to R is unchecked, so no type check happens here.
            super.ʻ((R) result);
        }

        public final com.google.android.gms.common.api.o_2.ooo<A> ʼ() {
            return this.ʾ;
        }

        // A dead binder is reported as a failed result and rethrown; other remote errors only fail the result.
        public final void ʼ(A client) throws DeadObjectException {
            try {
                ʻ(client);
            } catch (DeadObjectException e) {
                ʻ(e);
                throw e;
            } catch (RemoteException e2) {
                ʻ(e2);
            }
        }

        public final com.google.android.gms.common.api.o_2<?> ʽ() {
            return this.ʿ;
        }

        public final void ʽ(Status status) {
            // Callers must pass a non-success status, and ʼ(status) builds the result that ʻ then
            // delivers.
            com.google.android.gms.common.internal.o0_2.ʼ(!status.ʾ(), "Failed result must not be success");
            ʻ(ʼ(status));
        }
    }

    public interface oo_2<R> {
        void ʻ(R result);
    }
}
