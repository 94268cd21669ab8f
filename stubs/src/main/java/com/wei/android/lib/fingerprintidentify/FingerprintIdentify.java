// Stand-in for FingerprintIdentify (com.wei.android.lib.fingerprintidentify, not served by a
// package registry). The fingerprint sensor is a device: by default there is no fingerprint
// hardware, so nothing is identified. A test (the host's part) can set a sensor with
// setDevice(...) and put a finger on it with touchSensor(...).
package com.wei.android.lib.fingerprintidentify;

import android.content.Context;

import com.wei.android.lib.fingerprintidentify.base.BaseFingerprint;

/**
 * Identifies a fingerprint on the device's sensor. startIdentify listens for up to the given
 * number of tries; cancelIdentify stops listening and resumeIdentify listens again with the tries
 * that are left.
 */
public class FingerprintIdentify {

    // the device: no fingerprint hardware unless a test sets it
    private static boolean hardwarePresent = false;
    private static boolean fingerprintRegistered = false;
    private static boolean deviceLocked = false;

    // the identification the sensor reports to, if any
    private static FingerprintIdentify listening;

    private final BaseFingerprint.ExceptionListener exceptionListener;

    private BaseFingerprint.IdentifyListener identifyListener;
    private int availableTimes;
    private boolean started;
    private boolean finished;

    public FingerprintIdentify(Context context, BaseFingerprint.ExceptionListener exceptionListener) {
        this.exceptionListener = exceptionListener;
    }

    /** Sets the device: whether it has fingerprint hardware, a registered finger, a locked sensor. */
    public static synchronized void setDevice(boolean hardware, boolean registered, boolean locked) {
        hardwarePresent = hardware;
        fingerprintRegistered = registered;
        deviceLocked = locked;
    }

    /**
     * Puts a finger on the sensor. Returns false when no identification is listening.
     */
    public static boolean touchSensor(boolean matching) {
        FingerprintIdentify target;
        synchronized (FingerprintIdentify.class) {
            target = listening;
        }
        if (target == null) {
            return false;
        }
        target.onTouch(matching);
        return true;
    }

    public boolean isHardwareEnable() {
        return hardwarePresent;
    }

    public boolean isRegisteredFingerprint() {
        return hardwarePresent && fingerprintRegistered;
    }

    public boolean isFingerprintEnable() {
        return isHardwareEnable() && isRegisteredFingerprint();
    }

    public void startIdentify(int maxAvailableTimes, BaseFingerprint.IdentifyListener listener) {
        if (!isFingerprintEnable()) {
            return;
        }
        identifyListener = listener;
        availableTimes = maxAvailableTimes;
        started = true;
        finished = false;
        if (deviceLocked) {
            finished = true;
            listener.onStartFailedByDeviceLocked();
            return;
        }
        listen();
    }

    public void cancelIdentify() {
        synchronized (FingerprintIdentify.class) {
            if (listening == this) {
                listening = null;
            }
        }
    }

    public void resumeIdentify() {
        if (started && !finished && isFingerprintEnable()) {
            listen();
        }
    }

    private void listen() {
        synchronized (FingerprintIdentify.class) {
            listening = this;
        }
    }

    private void onTouch(boolean matching) {
        BaseFingerprint.IdentifyListener listener = identifyListener;
        try {
            if (matching) {
                finished = true;
                cancelIdentify();
                listener.onSucceed();
                return;
            }
            availableTimes--;
            if (availableTimes > 0) {
                listener.onNotMatch(availableTimes);
            } else {
                finished = true;
                cancelIdentify();
                listener.onFailed(false);
            }
        } catch (RuntimeException e) {
            if (exceptionListener != null) {
                exceptionListener.onCatchException(e);
            }
        }
    }
}
