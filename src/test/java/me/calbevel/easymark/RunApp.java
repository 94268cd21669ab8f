/*
 * main runs only the AppSession.run test through JUnitCore, prints each failure's stack trace to
 * stderr, and exits with status 0 on success or 1 otherwise.
 */
package me.calbevel.easymark;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * "Start the program": a plain main() that boots Robolectric's runner on {@link AppSession}
 * (launcher activity from the manifest, screen printed as text, PNG written; -Dapp.interactive=true
 * for a command prompt). Run with: mvn -q test-compile exec:exec@run  (see pom.xml)
 */
public final class RunApp {
    public static void main(String[] args) {
        // Pre-instrumented jars are turned off unless the caller set the property; for example,
        // -Drobolectric.usePreinstrumentedJars=true keeps them on.
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        Result result = new JUnitCore().run(Request.method(AppSession.class, "run"));
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
