/*
 * One callback handing over a TrackDetails, which may be null.
 */
package com.lorvedex.ratihpurwasihterbaik;

/**
 * Shows a track's details, or what is known without them when they are null.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackDetails trackDetails);
}
