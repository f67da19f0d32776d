/*
 * Runnable made by createFailureRunnable; run closes dialog 3 before showing a long
 * unable_to_get_track_info toast.
 */
package com.lorvedex.ratihpurwasihterbaik;

import android.widget.Toast;

    final class Audioplayer_1610006487_657f3bcbf5_FailureRunnable implements Runnable {
        Audioplayer_1610006487_657f3bcbf5_FailureRunnable(Audioplayer_1610006487_657f3bcbf5 outer) {
            this.outer = outer;

        }

        @Override
        public final void run() {
            // Creating a Toast needs a thread with a Looper, so this runnable must run on such a
            // thread, like the main thread.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        /**
         * Set once in the constructor; run uses it both as the dialog owner and as the toast's
         * context.
         */
        final Audioplayer_1610006487_657f3bcbf5 outer;
    }
