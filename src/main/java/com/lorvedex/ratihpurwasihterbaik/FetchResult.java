/*
 * Immutable pair that Fetcher builds in read and delivers to onFetched. A nonzero code (-3 or -1)
 * always comes with null details.
 */
package com.lorvedex.ratihpurwasihterbaik;

/**
 * How a fetch of a track's details ended: errorCode is 0 when the track could be read, and
 * details are null when it holds none.
 */
public final class FetchResult {
    public final int errorCode;
    public final TrackDetails details;

    FetchResult(int errorCode, TrackDetails details) {
        this.errorCode = errorCode;
        this.details = details;
    }
}
