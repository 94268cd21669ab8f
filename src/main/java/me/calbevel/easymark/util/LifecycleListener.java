/*
 * Declares start and stop callbacks for an object that can be started and stopped.
 */
package me.calbevel.easymark.util;

public interface LifecycleListener {
    void onStart();
    void onStop();
}
