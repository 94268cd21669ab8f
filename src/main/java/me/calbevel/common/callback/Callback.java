/*
 * Declares a callback that takes no arguments and returns nothing, run through call().
 */
package me.calbevel.common.callback;

public interface Callback {
    void call();
}
