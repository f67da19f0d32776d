/*
 * Test helper that registers one receiver with LocalBroadcastManager for a set of actions and
 * keeps every delivered intent in arrival order. Tests read the list directly, by first match, by
 * one string extra per intent or by short action names, and call await to pump the main looper
 * until an action shows up. close must be called to unregister.
 */
package com.lorvedex.ratihpurwasihterbaik;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Records the app's local broadcasts of the given actions, in the order they arrive. */
final class Broadcasts extends BroadcastReceiver {
    final List<Intent> received = new ArrayList<>();

    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A filter rejects intents carrying a category it lacks, so adding the default one lets
        // such broadcasts still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    void close() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** Runs the main looper until a broadcast of the action arrives, and returns the first one. */
    Intent await(String action) {
        // Gives up after 20 s; each pass idles the main looper so queued local broadcasts reach
        // onReceive before the check.
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = first(action);
            if (intent != null) {
                return intent;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps polling until the deadline.
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        fail("no broadcast " + action + " in " + actions());
        // Not reached: fail throws.
        return null;
    }

    Intent first(String action) {
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** The extra under key of each received broadcast of the action, in order. */
    List<String> extras(String action, String key) {
        List<String> extras = new ArrayList<>();
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                extras.add(intent.getStringExtra(key));
            }
        }
        return extras;
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            // Keeps the text after the last dot, so "...broadcast.DOWNLOADED" becomes
            // "DOWNLOADED".
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }
}
