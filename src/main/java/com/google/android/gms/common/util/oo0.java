/*
 * Declares one method that returns a long; o0o implements it with the current wall-clock
 * milliseconds.
 */
package com.google.android.gms.common.util;

public interface oo0 {
    long ʻ();
}
