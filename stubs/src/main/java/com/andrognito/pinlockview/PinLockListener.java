// Stand-in for PinLockView's PinLockListener (com.andrognito.pinlockview, not served by a package
// registry): written from its one caller, PasswordActivity.
package com.andrognito.pinlockview;

/**
 * Told about every change of the PIN entered on a {@link PinLockView}.
 */
public interface PinLockListener {

    /** The PIN reached the configured length. */
    void onComplete(String pin);

    /** The PIN was cleared to nothing by the delete button. */
    void onEmpty();

    /** A digit was added or removed; intermediatePin is the PIN so far. */
    void onPinChange(int pinLength, String intermediatePin);
}
