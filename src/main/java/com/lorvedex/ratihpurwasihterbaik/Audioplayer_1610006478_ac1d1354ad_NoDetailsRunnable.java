/*
 * Runnable from createNoDetailsRunnable. It fills the activity's info fields from one AudioItem
 * alone, leaves the info controls disabled through infoDialogPending, and opens dialog 2.
 */
package com.lorvedex.ratihpurwasihterbaik;

final class Audioplayer_1610006478_ac1d1354ad_NoDetailsRunnable implements Runnable {
	final Audioplayer_1610006478_ac1d1354ad activity;
	final AudioItem audioItem;

	Audioplayer_1610006478_ac1d1354ad_NoDetailsRunnable( Audioplayer_1610006478_ac1d1354ad activity, AudioItem audioItem ) {
		this.activity = activity;
		
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		// Same steps as the track-info callback, but with no metadata: only the title and path
		// come from the item.
		this.activity.removeDialog( 3 );
		this.activity.resetTrackInfo();
		this.activity.infoTitle = this.audioItem.title;
		this.activity.infoArtist = "";
		this.activity.infoAlbum = "";
		this.activity.infoGenre = "";
		this.activity.infoComment = "";
		this.activity.infoPath = this.audioItem.path;
		this.activity.refreshTrackFields();
		// Set after refreshTrackFields and before showTrackInfo, which reads it; true here means
		// setInfoControlsEnabled(false).
		this.activity.infoDialogPending = true;
		this.activity.showTrackInfo();
		this.activity.showDialog( 2 );
		
	}
}
