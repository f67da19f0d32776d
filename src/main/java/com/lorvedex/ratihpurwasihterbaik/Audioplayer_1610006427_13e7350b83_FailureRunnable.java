/*
 * Ends a failed fetch for this screen.
 */
package com.lorvedex.ratihpurwasihterbaik;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a toast. Track fields are left as they were.
 */
final class Audioplayer_1610006427_13e7350b83_FailureRunnable implements Runnable {
    final Audioplayer_1610006427_13e7350b83 outer;

    Audioplayer_1610006427_13e7350b83_FailureRunnable(final Audioplayer_1610006427_13e7350b83 outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        // removeDialog, unlike dismissDialog, also drops the managed dialog so the next request
        // creates it anew; infoReady and the buttons are not touched.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
