/*
 * Made by the activity's createFailureRunnable. It keeps the activity so that run can close dialog
 * 3 and show a long unable_to_get_track_info toast on that activity.
 */
package com.lorvedex.ratihpurwasihterbaik;

import android.widget.Toast;

final class Audioplayer_1610006478_ac1d1354ad_FailureRunnable implements Runnable {
	final Audioplayer_1610006478_ac1d1354ad activity;

	Audioplayer_1610006478_ac1d1354ad_FailureRunnable( final Audioplayer_1610006478_ac1d1354ad mainActivity) {
		this.activity = mainActivity;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed before the toast so it does not stay open after the failure.
		this.activity.removeDialog( 3 );
		Toast.makeText( activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG ).show();
	}
}
