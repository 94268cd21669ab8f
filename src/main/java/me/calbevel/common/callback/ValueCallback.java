/*
 * Declares a callback that receives one value of type T through call() and returns nothing.
 */
package me.calbevel.common.callback;

public interface ValueCallback<T> {
    void call(T value);
}
