/*
 * Checks that RuleManager.stop() ends the timer thread started by the first ShopParser. The thread
 * is found by its name among all live threads.
 */
package com.selmetra;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 5: the shutdown hook runs stop(), which ends the timer thread. In its own JVM, since the
 * RuleManager singleton keeps no timer afterwards.
 */
public class RuleManagerStopTest {

    @Test
    public void stopEndsTheTimerThread() throws Exception {
        new ShopParser();
        assertTrue(timerAlive());
        RuleManager.getInstance().stop();
        // The thread is given up to five seconds to end, polled every 20 ms, before the final
        // check.
        long deadline = System.currentTimeMillis() + 5000;
        while (timerAlive() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertFalse(timerAlive());
    }

    private static boolean timerAlive() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("shop-parser-timer".equals(thread.getName()) && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }
}
