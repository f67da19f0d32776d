/*
 * Handles a fetch that succeeded without details by filling the screen's fields from the item
 * alone and showing dialog 2.
 */
package com.lorvedex.ratihpurwasihterbaik;

/**
 * Shows an item without looked-up details: only title and path are set, and the rest are emptied.
 */
final class Audioplayer_1610006427_13e7350b83_NoDetailsRunnable implements Runnable {
    final AudioItem item;
    final Audioplayer_1610006427_13e7350b83 outer;

    Audioplayer_1610006427_13e7350b83_NoDetailsRunnable(final Audioplayer_1610006427_13e7350b83 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.title = item.title;
        // Emptying the other fields keeps the previous item's values out of this text;
        // setTrackInfo skips empty values, so only the title and path lines show.
        outer.artist = "";
        outer.album = "";
        outer.genre = "";
        outer.comment = "";
        outer.path = item.path;
        outer.refreshTrackFields();
        outer.infoReady = true;
        outer.showTrackInfo();
        // Dialog 2 is shown only after infoReady is true and the fields are refreshed.
        outer.showDialog(2);
    }
}
