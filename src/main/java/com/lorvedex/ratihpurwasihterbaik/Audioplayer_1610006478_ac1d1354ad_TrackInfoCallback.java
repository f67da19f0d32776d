/*
 * Callback from createTrackInfoCallback. When details for its item arrive, it closes dialog 3,
 * resets the info, copies artist, album and genre from the details, and opens dialog 2 with the
 * info controls disabled.
 */
package com.lorvedex.ratihpurwasihterbaik;

final class Audioplayer_1610006478_ac1d1354ad_TrackInfoCallback implements TrackInfoCallback {
	final Audioplayer_1610006478_ac1d1354ad activity;
	final AudioItem audioItem;

	Audioplayer_1610006478_ac1d1354ad_TrackInfoCallback( Audioplayer_1610006478_ac1d1354ad activity, AudioItem audioItem ) {
		this.activity = activity;
		
		this.audioItem = audioItem;
	}

	@Override
	@SuppressWarnings( "synthetic-access" )
	public final void onTrackInfo( TrackDetails trackInfo ) {

		this.activity.removeDialog( 3 );
		// resetTrackInfo clears infoDialogPending and calls clearTrackInfo before any field is
		// written, so the flag is false until it is set below.
		this.activity.resetTrackInfo();
		this.activity.infoTitle = this.audioItem.title;
		
		// With no track info, artist, album and genre are blanked so values from an earlier item
		// do not carry over.
		if( trackInfo != null ) {
			this.activity.infoArtist = trackInfo.artist;
			this.activity.infoAlbum = trackInfo.album;
			this.activity.infoGenre = trackInfo.genre;
		} else {
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoGenre = "";
		}
		
		this.activity.infoComment = "";
		this.activity.infoPath = this.audioItem.path;
		this.activity.refreshTrackFields();
		// All info fields are assigned before showDialog( 2 ) is called.
		this.activity.infoDialogPending = true;
		// infoDialogPending is true at this point, so showTrackInfo disables the info controls.
		this.activity.showTrackInfo();
		this.activity.showDialog( 2 );

	}
}
