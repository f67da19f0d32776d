/*
 * Handles a fetch that returned details: the item supplies title and path, the details supply
 * artist, album and genre, and the result is shown in dialog 2 with the info buttons disabled.
 */
package com.lorvedex.ratihpurwasihterbaik;

/**
 * Fills the outer track fields for one item, then replaces dialog 3 with dialog 2.
 */
final class Audioplayer_1610006427_13e7350b83_TrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audioplayer_1610006427_13e7350b83 outer;

    Audioplayer_1610006427_13e7350b83_TrackInfoCallback(final Audioplayer_1610006427_13e7350b83 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackDetails trackDetails)
    {
        outer.removeDialog(3);
        // Clearing first drops the previous item's text and resets infoReady before any field
        // changes.
        outer.resetTrackInfo();

        outer.title = item.title;

        // Without details, artist, album and genre become empty strings rather than keeping old
        // values.
        if (null != trackDetails)
        {
            outer.artist = trackDetails.artist;
            outer.album = trackDetails.album;
            outer.genre = trackDetails.genre;
        }
        else
        {
            outer.artist = "";
            outer.album = "";
            outer.genre = "";
        }

        // Comment is always empty here, so dialog 2 never has a comment line for this screen; null
        // values from the details are skipped the same way.
        outer.comment = "";
        outer.path = item.path;
        // All fields are assigned first, so the refresh and the dialog see this item's values.
        outer.refreshTrackFields();
        outer.infoReady = true;
		outer.showTrackInfo();
        outer.showDialog(2);
    }
}
