package com.lorvedex.ratihpurwasihterbaik;

/**
 * What playback takes its tracks from. The PlaylistManagers tell it of each playlist they load
 * fresh and of each one they replace by its expansion.
 */
final class AudioService {
    /** The playlist that playback takes its tracks from, or null. */
    static volatile Playlist source;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist playlist) {
        source = playlist;
    }

    /** The playlist, as it was before expansion, is no longer the one to play. */
    static void onPlaylistExpanded(Playlist playlist) {
        if (source == playlist) {
            source = null;
        }
    }
}
