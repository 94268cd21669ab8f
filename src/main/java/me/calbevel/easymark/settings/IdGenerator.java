/*
 * Hands out increasing long ids, seeded from the clock on first use.
 */
package me.calbevel.easymark.settings;

public class IdGenerator {

    private static long counter = 0;

    public synchronized static long nextId() {
        if (counter == 0) {
            // A first call at time T returns T and the next returns T+1; synchronized keeps
            // concurrent callers from getting the same value.
            counter = System.currentTimeMillis();
        }
        return counter++;
    }
}
