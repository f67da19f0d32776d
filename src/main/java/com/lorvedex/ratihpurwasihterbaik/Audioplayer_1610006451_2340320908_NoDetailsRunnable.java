/*
 * Runnable for one item that fills the activity's detail fields from the item alone and then opens
 * dialog 2. It takes no TrackDetails, so the fields end up as in the track-info callback's
 * null-details branch.
 */
package com.lorvedex.ratihpurwasihterbaik;

/**
 * Fallback that shows dialog 2 with only the item's title and location. Every other detail field
 * is cleared.
 */
final class Audioplayer_1610006451_2340320908_NoDetailsRunnable implements Runnable {
    final Audioplayer_1610006451_2340320908 activity;
    final AudioItem item;

    Audioplayer_1610006451_2340320908_NoDetailsRunnable(Audioplayer_1610006451_2340320908 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.detailTitle = item.title;
        activity.detailArtist = "";
        activity.detailAlbum = "";
        activity.detailYear = "";
        activity.detailComment = "";
        activity.detailLocation = item.path;
        // Every detail field is assigned before refreshTrackFields, so none keeps a value from an
        // earlier item.
        activity.refreshTrackFields();
        activity.showingDetails = true;
        activity.showTrackInfo();
        activity.showDialog(2);
    }
}
