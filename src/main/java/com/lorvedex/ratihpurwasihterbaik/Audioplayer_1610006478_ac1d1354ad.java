/*
 * Concrete screen on AudioPlayerActivity: the constructor names its playlist manager and four
 * resource arrays, and the factory methods give the base class this screen's fetch listener,
 * track-info callback and runnables. Those helpers call resetTrackInfo, write the info fields,
 * call refreshTrackFields, set infoDialogPending and call showTrackInfo, in that order, before
 * opening dialog 2.
 */
package com.lorvedex.ratihpurwasihterbaik;

import android.content.Intent;

/**
 * An audio player screen: the tracks of its playlist, and a track's info in dialog 2.
 */
public class Audioplayer_1610006478_ac1d1354ad extends AudioPlayerActivity {
    /**
     * Written by the fetch listener for error codes -3 and -1 only; any other code leaves the last
     * message in place.
     */
    String resolveErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    /**
     * Cleared by resetTrackInfo and set true by both callbacks; showTrackInfo enables the info
     * controls only while it is false.
     */
    boolean infoDialogPending;

    public Audioplayer_1610006478_ac1d1354ad() {
        super(Audioplayer_1610006478_ac1d1354ad_PlaylistManager.class, Audioplayer_1610006478_ac1d1354ad_PlaylistManager.getPrefix(), "audioplayer_1610006478_ac1d1354ad",
            R.array.audioplayer_1610006478_ac1d1354ad_files, R.array.audioplayer_1610006478_ac1d1354ad_titles, R.array.audioplayer_1610006478_ac1d1354ad_descriptions, R.array.audioplayer_1610006478_ac1d1354ad_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1610006478_ac1d1354ad_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1610006478_ac1d1354ad_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1610006478_ac1d1354ad_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Fetcher.FetchListener createFetchListener(AudioItem item) {
        return new Audioplayer_1610006478_ac1d1354ad_FetchListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1610006478_ac1d1354ad_TrackInfoCallback(this, item);
    }

    @Override
    Runnable createNoDetailsRunnable(AudioItem item) {
        return new Audioplayer_1610006478_ac1d1354ad_NoDetailsRunnable(this, item);
    }

    @Override
    Runnable createFailureRunnable() {
        return new Audioplayer_1610006478_ac1d1354ad_FailureRunnable(this);
    }

    /**
     * The flag is cleared before clearTrackInfo, so a later showTrackInfo enables the controls
     * unless a callback sets the flag again first.
     */
    void resetTrackInfo() {
        infoDialogPending = false;
        clearTrackInfo();
    }

    void refreshTrackFields() {
        setTrackInfo(infoTitle, infoArtist, infoAlbum, R.string.label_genre, infoGenre, infoComment, infoPath);
    }

    /**
     * Both callbacks leave infoDialogPending true before calling this, so the info controls end up
     * disabled.
     */
    void showTrackInfo() {
        setInfoControlsEnabled(!infoDialogPending);
    }
}
