/*
 * Failure path for a track-info request on the Audioplayer_1610006451_2340320908 screen: the
 * runnable keeps its activity and, when run, removes dialog 3 first so it does not stay open, then
 * shows the toast.
 */
package com.lorvedex.ratihpurwasihterbaik;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user, with a long toast, that the track info could not be
 * obtained.
 */
final class Audioplayer_1610006451_2340320908_FailureRunnable implements Runnable {
    final Audioplayer_1610006451_2340320908 activity;

    Audioplayer_1610006451_2340320908_FailureRunnable(Audioplayer_1610006451_2340320908 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
