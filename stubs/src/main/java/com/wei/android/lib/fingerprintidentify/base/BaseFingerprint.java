// Stand-in for FingerprintIdentify's BaseFingerprint (com.wei.android.lib.fingerprintidentify, not
// served by a package registry): the two listener types its one caller, PasswordActivity, uses.
package com.wei.android.lib.fingerprintidentify.base;

/**
 * Listener types of a fingerprint identification.
 */
public abstract class BaseFingerprint {

    /** Hears the outcome of an identification started by FingerprintIdentify.startIdentify. */
    public interface IdentifyListener {
        /** A registered finger matched. */
        void onSucceed();

        /** A finger did not match; availableTimes tries are left. */
        void onNotMatch(int availableTimes);

        /** Identification ended without a match (no tries left, or the sensor locked). */
        void onFailed(boolean isDeviceLocked);

        /** Identification could not start because the sensor is locked. */
        void onStartFailedByDeviceLocked();
    }

    /** Hears exceptions thrown by the fingerprint service. */
    public interface ExceptionListener {
        void onCatchException(Throwable exception);
    }
}
