/*
 * Keeps one shared playlist reference that the latest loaded or expanded playlist replaces; it is
 * volatile so a playback thread reading it sees the last one set.
 */
package com.lorvedex.ratihpurwasihterbaik;

/**
 * What playback takes its tracks from. The PlaylistManagers tell it of each playlist they load
 * fresh and of each expansion they make.
 */
final class AudioService {
    /** The playlist that playback takes its tracks from, or null. */
    static volatile Playlist source;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist playlist) {
        source = playlist;
    }

    /** The expanded playlist, with the tracks it added, is the one to play. */
    static void onPlaylistExpanded(Playlist playlist) {
        source = playlist;
    }
}
