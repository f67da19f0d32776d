/*
 * Binds the shared player screen to its own PlaylistManager, whose action prefix comes from
 * getActionPrefix, its resource arrays and its playlist file,
 * audioplayer_1610006451_2340320908.playlist, and supplies its four result handlers. The detail
 * fields feed dialog 2's text through refreshTrackFields, and showingDetails decides through
 * showTrackInfo whether the info buttons are enabled.
 */
package com.lorvedex.ratihpurwasihterbaik;

import android.content.Intent;

/**
 * An audio player screen: the tracks of its playlist, and a track's info in dialog 2.
 */
public class Audioplayer_1610006451_2340320908 extends AudioPlayerActivity {
    /**
     * Kept apart from the detail fields and never part of dialog 2's text.
     */
    String errorMessage;
    String detailTitle;
    String detailArtist;
    String detailAlbum;
    String detailYear;
    String detailComment;
    String detailLocation;
    /**
     * While true, showTrackInfo disables every row's info button; resetTrackInfo clears it along
     * with the text, and dismissing dialog 2 enables the buttons again.
     */
    boolean showingDetails;

    public Audioplayer_1610006451_2340320908() {
        super(Audioplayer_1610006451_2340320908_PlaylistManager.class, Audioplayer_1610006451_2340320908_PlaylistManager.getActionPrefix(), "audioplayer_1610006451_2340320908",
            R.array.audioplayer_1610006451_2340320908_files, R.array.audioplayer_1610006451_2340320908_titles, R.array.audioplayer_1610006451_2340320908_descriptions, R.array.audioplayer_1610006451_2340320908_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1610006451_2340320908_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1610006451_2340320908_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1610006451_2340320908_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Fetcher.FetchListener createFetchListener(AudioItem item) {
        return new Audioplayer_1610006451_2340320908_FetchListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1610006451_2340320908_TrackInfoCallback(this, item);
    }

    @Override
    Runnable createNoDetailsRunnable(AudioItem item) {
        return new Audioplayer_1610006451_2340320908_NoDetailsRunnable(this, item);
    }

    @Override
    Runnable createFailureRunnable() {
        return new Audioplayer_1610006451_2340320908_FailureRunnable(this);
    }

    void resetTrackInfo() {
        showingDetails = false;
        clearTrackInfo();
    }

    void refreshTrackFields() {
        // Year fills the fourth line under label_year, where the other screen shows genre; null or
        // empty values are left out.
        setTrackInfo(detailTitle, detailArtist, detailAlbum, R.string.label_year, detailYear, detailComment, detailLocation);
    }

    void showTrackInfo() {
        setInfoControlsEnabled(!showingDetails);
    }
}
