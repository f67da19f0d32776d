/*
 * Listener built by createFetchListener for one AudioItem. onFetched passes the result and that
 * item to onFetchResult, and onError stores the message in resolveErrorMessage for the codes
 * Fetcher produces.
 */
package com.lorvedex.ratihpurwasihterbaik;

final class Audioplayer_1610006478_ac1d1354ad_FetchListener implements Fetcher.FetchListener {
	final Audioplayer_1610006478_ac1d1354ad activity;
	final AudioItem audioItem;

	Audioplayer_1610006478_ac1d1354ad_FetchListener( Audioplayer_1610006478_ac1d1354ad activity, AudioItem audioItem ) {
		this.activity = activity;
		
		this.audioItem = audioItem;
	}

	/**
	 * Called back when the metadata of the track has been found
	 */
	@Override
	public final void onFetched( FetchResult resolvedTrack ) {

		// Hands the resolved track to the activity together with the item it was requested for.
		this.activity.onFetchResult( this.audioItem, resolvedTrack );

	}

	@Override
	public final void onError( String message, int code ) {
		// Only codes -3 and -1 keep the message; every other error code is ignored.
		if (code == -3 || code == -1) {
			// Fetcher calls onError before onFetched, so this message is in place before
			// onFetchResult runs.
			this.activity.resolveErrorMessage = message;
		}
	}
}
