/*
 * Binds the shared player screen to its own PlaylistManager, resource arrays and playlist file,
 * audioplayer_1610006427_13e7350b83.playlist, and supplies the four result handlers. Those
 * handlers call resetTrackInfo, write the track fields below, then call refreshTrackFields and
 * showTrackInfo, which turn the fields into dialog 2's text and the state of the info buttons.
 */
package com.lorvedex.ratihpurwasihterbaik;

import android.content.Intent;

/**
 * An audio player screen: the tracks of its playlist, and a track's info in dialog 2.
 */
public class Audioplayer_1610006427_13e7350b83 extends AudioPlayerActivity {
    /**
     * Set by the fetch listener's onError for two error codes only; nothing here clears it.
     */
    String errorMessage;
    String title;
    String artist;
    String album;
    String genre;
    String comment;
    String path;
    /**
     * True once a handler has filled the fields for an item; showTrackInfo then disables the info
     * buttons until dialog 2 is dismissed.
     */
    boolean infoReady;

    public Audioplayer_1610006427_13e7350b83() {
        super(Audioplayer_1610006427_13e7350b83_PlaylistManager.class, Audioplayer_1610006427_13e7350b83_PlaylistManager.getPrefix(), "audioplayer_1610006427_13e7350b83",
            R.array.audioplayer_1610006427_13e7350b83_files, R.array.audioplayer_1610006427_13e7350b83_titles, R.array.audioplayer_1610006427_13e7350b83_descriptions, R.array.audioplayer_1610006427_13e7350b83_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1610006427_13e7350b83_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1610006427_13e7350b83_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1610006427_13e7350b83_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Fetcher.FetchListener createFetchListener(AudioItem item) {
        return new Audioplayer_1610006427_13e7350b83_FetchListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1610006427_13e7350b83_TrackInfoCallback(this, item);
    }

    @Override
    Runnable createNoDetailsRunnable(AudioItem item) {
        return new Audioplayer_1610006427_13e7350b83_NoDetailsRunnable(this, item);
    }

    @Override
    Runnable createFailureRunnable() {
        return new Audioplayer_1610006427_13e7350b83_FailureRunnable(this);
    }

    void resetTrackInfo() {
        infoReady = false;
        clearTrackInfo();
    }

    void refreshTrackFields() {
        // Genre fills the fourth line under label_genre; null or empty fields are left out of the
        // text.
        setTrackInfo(title, artist, album, R.string.label_genre, genre, comment, path);
    }

    void showTrackInfo() {
        setInfoControlsEnabled(!infoReady);
    }
}
