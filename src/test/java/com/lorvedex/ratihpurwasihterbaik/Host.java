/*
 * Polls a condition until it holds, and between polls runs one queued service start and drains the
 * main looper, so work the app hands to services and main-thread callbacks gets done. A 20-second
 * deadline turns a hang into a test failure.
 */
package com.lorvedex.ratihpurwasihterbaik;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

/** Does what Android does for the app under Robolectric: runs the services it starts. */
final class Host {
    private Host() {
    }

    /** Creates and starts the next service the app started, or returns null when there is none. */
    static ServiceController<? extends Service> startNextService() throws ClassNotFoundException {
        // getNextStartedService takes the intent off Robolectric's queue, so each queued start
        // runs once; null means nothing is queued.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null) {
            return null;
        }
        // The intent must name its component; asSubclass throws ClassCastException for a class
        // that is not a Service.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** Runs the main looper and every service the app starts until done holds. */
    static void runUntil(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // fail throws AssertionError, which is what ends the loop on timeout.
                fail("timed out");
            }
            startNextService();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
