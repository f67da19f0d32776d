/*
 * Connects one fetch to the screen: a result goes to AudioPlayerActivity.onFetchResult with the
 * item this listener was made for, so it is shown for the row that asked, even if another row was
 * tapped since.
 */
package com.lorvedex.ratihpurwasihterbaik;

/**
 * Fetch listener bound to one item, which is passed back with the result.
 */
final class Audioplayer_1610006427_13e7350b83_FetchListener implements Fetcher.FetchListener {
    final AudioItem item;
    final Audioplayer_1610006427_13e7350b83 outer;

    Audioplayer_1610006427_13e7350b83_FetchListener(final Audioplayer_1610006427_13e7350b83 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onFetched(final FetchResult result)
    {
        outer.onFetchResult(this.item, result);
    }

    @Override
    public final void onError(final String message, final int errorCode)
    {
        // Only these two codes record the message. Every other error code is ignored.
        if (-3 == errorCode || -1 == errorCode)
        {
            // The message is only stored; it stays until another matching error overwrites it.
            outer.errorMessage = message;
        }
    }
}
