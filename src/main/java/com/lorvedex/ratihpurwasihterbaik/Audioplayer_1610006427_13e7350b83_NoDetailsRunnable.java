package com.lorvedex.ratihpurwasihterbaik;

/**
 * Shows an item without looked-up details: only title and path are set, and the rest are emptied.
 */
final class Audioplayer_1610006427_13e7350b83_NoDetailsRunnable implements Runnable {
    final AudioItem val$item;
    final Audioplayer_1610006427_13e7350b83 this$0;

    Audioplayer_1610006427_13e7350b83_NoDetailsRunnable(final Audioplayer_1610006427_13e7350b83 outer, final AudioItem item)
    {
        this.this$0 = outer;
        this.val$item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.title = val$item.title;
        this$0.artist = "";
        this$0.album = "";
        this$0.genre = "";
        this$0.comment = "";
        this$0.path = val$item.path;
        this$0.refreshTrackFields();
        this$0.infoReady = true;
        this$0.showTrackInfo();
        // Dialog 2 is shown only after infoReady is true and the fields are refreshed.
        this$0.showDialog(2);
    }
}
