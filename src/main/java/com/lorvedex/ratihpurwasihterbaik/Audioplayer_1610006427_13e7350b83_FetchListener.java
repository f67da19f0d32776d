package com.lorvedex.ratihpurwasihterbaik;

/**
 * Fetch listener bound to one item, which is passed back with the result.
 */
final class Audioplayer_1610006427_13e7350b83_FetchListener implements Fetcher.FetchListener {
    final AudioItem val$item;
    final Audioplayer_1610006427_13e7350b83 this$0;

    Audioplayer_1610006427_13e7350b83_FetchListener(final Audioplayer_1610006427_13e7350b83 outer, final AudioItem item)
    {
        this.this$0 = outer;
        this.val$item = item;
    }

    @Override
    public final void onFetched(final FetchResult result)
    {
        this$0.onFetchResult(this.val$item, result);
    }

    @Override
    public final void onError(final String message, final int errorCode)
    {
        // Only these two codes record the message. Every other error code is ignored.
        if (-3 == errorCode || -1 == errorCode)
        {
            this$0.errorMessage = message;
        }
    }
}
