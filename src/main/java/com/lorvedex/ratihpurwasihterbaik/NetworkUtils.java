/*
 * Every failed step counts as no network: a reflection failure, a null application, a missing
 * connectivity service or no active network all return false rather than throwing.
 */
package com.lorvedex.ratihpurwasihterbaik;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for callers that hold no Context: they ask the process's application, which the
 * SDK does not publish, so it is looked up by name.
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    /** Whether the device has a connected network. */
    public static boolean isNetworkAvailable() {
        Context application;
        try {
            // The static method is invoked with a null receiver, and its result is cast to
            // Context.
            application = (Context) Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return false;
        }
        ConnectivityManager manager = application == null ? null
            : (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // An active network that is not yet connected still counts as unavailable.
        return info != null && info.isConnected();
    }
}
