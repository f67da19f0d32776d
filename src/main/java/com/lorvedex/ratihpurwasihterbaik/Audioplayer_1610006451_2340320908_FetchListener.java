/*
 * Sends the result of one Fetcher request back to the activity for the item it was made for. When
 * it is passed to Fetcher.fetch, onError is called before onFetched on a failed read, so
 * errorMessage is already set when onFetchResult receives the result.
 */
package com.lorvedex.ratihpurwasihterbaik;

/**
 * Fetch callback for one AudioItem. It records selected error messages on the activity and passes
 * results on.
 */
final class Audioplayer_1610006451_2340320908_FetchListener implements Fetcher.FetchListener {
    final Audioplayer_1610006451_2340320908 activity;
    final AudioItem item;

    Audioplayer_1610006451_2340320908_FetchListener(Audioplayer_1610006451_2340320908 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String messageIn, int returncodeIn) {
        // keep the message only for these error codes
        switch(returncodeIn) {
        // Only -3 and -1 overwrite errorMessage. Any other code leaves the previous message in
        // place.
        case -3:
        case -1:
            // -3 is Fetcher.ERROR_NO_PATH and -1 is Fetcher.ERROR_UNREADABLE, the only nonzero
            // codes Fetcher.read returns.
            activity.errorMessage = messageIn;
        }
    }

    @Override
    public final void onFetched(FetchResult fetchResultIn) {
        activity.onFetchResult(item, fetchResultIn);
    }
}
