/*
 * Callback that rebuilds the activity's detail fields and opens dialog 2 once track details for
 * one item arrive. Artist, album and year come from the details, and comment is always blank. It
 * follows the same order of steps as the no-details runnable, so both paths leave the screen in
 * the same shape.
 */
package com.lorvedex.ratihpurwasihterbaik;

/**
 * Shows the details dialog for one item, using whatever track details came back.
 */
final class Audioplayer_1610006451_2340320908_TrackInfoCallback implements TrackInfoCallback {
    final Audioplayer_1610006451_2340320908 activity;
    final AudioItem item;

    Audioplayer_1610006451_2340320908_TrackInfoCallback(Audioplayer_1610006451_2340320908 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackDetails detailsIn) {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.detailTitle = item.title;
        // With no details, the fields are set to empty strings rather than null. Title and
        // location always come from the item.
        if (detailsIn != null) {
            activity.detailArtist = detailsIn.artist;
            activity.detailAlbum = detailsIn.album;
            activity.detailYear = detailsIn.year;
        } else {
            activity.detailArtist = "";
            activity.detailAlbum = "";
            activity.detailYear = "";
        }
        // The comment is never taken from detailsIn, so it is blank on both branches.
        activity.detailComment = "";
        activity.detailLocation = item.path;
        activity.refreshTrackFields();
        activity.showingDetails = true;
        activity.showTrackInfo();
        activity.showDialog(2);
    }
}
