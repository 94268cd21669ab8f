/*
 * Turns ButterKnife's static click-debounce flag back on through reflection, so no click in a test
 * is dropped because an earlier test ended with the flag off.
 */
package me.calbevel.easymark;

import java.lang.reflect.Field;

/**
 * ButterKnife's click debounce is a static flag that a posted runnable turns back on. Robolectric drops
 * the runnables still queued when a test ends, so a test that ended right after a click leaves the flag
 * off for the rest of the JVM and later tests' clicks would be dropped: tests that click call this first.
 */
public final class ButterKnifeClicks {

    public static void enable() {
        try {
            Field enabled = butterknife.internal.DebouncingOnClickListener.class.getDeclaredField("enabled");
            enabled.setAccessible(true);
            // The field is static, so the object argument is null; a missing field is rethrown as
            // IllegalStateException.
            enabled.setBoolean(null, true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private ButterKnifeClicks() {
    }
}
