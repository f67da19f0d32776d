/*
 * Fetch listener from createFetchListener, tied to one item. onFetched sends the result with that
 * item to handleFetchResult, and onError stores the received string in lastErrorFilename for the
 * error codes Fetcher produces.
 */
package com.lorvedex.ratihpurwasihterbaik;

        final class Audioplayer_1610006487_657f3bcbf5_FetchListener implements Fetcher.FetchListener {
                /**
                 * Keeps the item the fetch was started for, so the result is handled against that
                 * item.
                 */
                Audioplayer_1610006487_657f3bcbf5_FetchListener(Audioplayer_1610006487_657f3bcbf5 outer, AudioItem item) {
                        this.outer = outer;
                        this.item = item;
                }

                @Override
                public final void onFetched(FetchResult fetchResult) {
                        outer.handleFetchResult(item, fetchResult);
                }

                @Override
                public final void onError(String filename, int error_code) {
                        // Only error codes -3 and -1 record the filename on the outer object.
                        // Every other code is ignored.
                        switch (error_code) {
                        case -3:
                        case -1:
                                // -3 is Fetcher.ERROR_NO_PATH and -1 is Fetcher.ERROR_UNREADABLE.
                                // Fetcher calls onError before onFetched, so the string is stored
                                // before the result arrives.
                                outer.lastErrorFilename = filename;
                                break;
                        default:
                        }
                }
                final Audioplayer_1610006487_657f3bcbf5 outer;

                final AudioItem item;
}
