/*
 * Concrete screen on AudioPlayerActivity. The constructor names its playlist manager, key prefix
 * and four resource arrays, and the class supplies its own fetch listener, track-info callback and
 * runnables. The fetch listener reaches onFetchResult through handleFetchResult. The callbacks run
 * resetSongInfo, fill the info fields, call setViews, set trackInfoShown and call
 * setControlsAndListeners, in that order, before opening dialog 2.
 */
package com.lorvedex.ratihpurwasihterbaik;

import android.content.Intent;

/**
 * An audio player screen: the tracks of its playlist, and a track's info in dialog 2.
 */
public class Audioplayer_1610006487_657f3bcbf5 extends AudioPlayerActivity {
    /**
     * Holds the string onError received, written by the fetch listener for codes -3 and -1 only.
     */
    String lastErrorFilename;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoUrl;
    /**
     * False after resetSongInfo and true once a callback has filled the fields;
     * setControlsAndListeners enables the info controls only while it is false.
     */
    boolean trackInfoShown;

    public Audioplayer_1610006487_657f3bcbf5() {
        super(Audioplayer_1610006487_657f3bcbf5_PlaylistManager.class, Audioplayer_1610006487_657f3bcbf5_PlaylistManager.getKeyPrefix(), "audioplayer_1610006487_657f3bcbf5",
            R.array.audioplayer_1610006487_657f3bcbf5_files, R.array.audioplayer_1610006487_657f3bcbf5_titles, R.array.audioplayer_1610006487_657f3bcbf5_descriptions, R.array.audioplayer_1610006487_657f3bcbf5_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1610006487_657f3bcbf5_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1610006487_657f3bcbf5_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1610006487_657f3bcbf5_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Fetcher.FetchListener createFetchListener(AudioItem item) {
        return new Audioplayer_1610006487_657f3bcbf5_FetchListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1610006487_657f3bcbf5_TrackInfoCallback(this, item);
    }

    @Override
    Runnable createNoDetailsRunnable(AudioItem item) {
        return new Audioplayer_1610006487_657f3bcbf5_NoDetailsRunnable(this, item);
    }

    @Override
    Runnable createFailureRunnable() {
        return new Audioplayer_1610006487_657f3bcbf5_FailureRunnable(this);
    }

    /**
     * Lets the fetch listener reach onFetchResult; the item and result are passed on unchanged.
     */
    void handleFetchResult(AudioItem item, FetchResult result) {
        onFetchResult(item, result);
    }

    void resetSongInfo() {
        trackInfoShown = false;
        clearTrackInfo();
    }

    void setViews() {
        setTrackInfo(infoTitle, infoArtist, infoAlbum, R.string.label_genre, infoGenre, infoComment, infoUrl);
    }

    void setControlsAndListeners() {
        setInfoControlsEnabled(!trackInfoShown);
    }
}
