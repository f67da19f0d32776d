package com.lorvedex.ratihpurwasihterbaik;

/**
 * Fills the outer track fields for one item, then replaces dialog 3 with dialog 2.
 */
final class Audioplayer_1610006427_13e7350b83_TrackInfoCallback implements TrackInfoCallback {
    final AudioItem val$item;
    final Audioplayer_1610006427_13e7350b83 this$0;

    Audioplayer_1610006427_13e7350b83_TrackInfoCallback(final Audioplayer_1610006427_13e7350b83 newListener, final AudioItem val$item)
    {
        this.this$0 = newListener;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(final TrackDetails trackDetails)
    {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();

        this$0.title = val$item.title;

        // Without details, artist, album and genre become empty strings rather than keeping old
        // values.
        if (null != trackDetails)
        {
            this$0.artist = trackDetails.artist;
            this$0.album = trackDetails.album;
            this$0.genre = trackDetails.genre;
        }
        else
        {
            this$0.artist = "";
            this$0.album = "";
            this$0.genre = "";
        }

        this$0.comment = "";
        this$0.path = val$item.path;
        // All fields are assigned first, so the refresh and the dialog see this item's values.
        this$0.refreshTrackFields();
        this$0.infoReady = true;
		this$0.showTrackInfo();
        this$0.showDialog(2);
    }
}
