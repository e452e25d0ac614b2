package com.calrirex.best_phone_ringtones;

/**
 * Stand-in for the playback service, which is not part of this build: only the two hooks that the
 * PlaylistManagers call, recording the playlist each one is handed.
 */
public final class AudioService {
    private static Playlist loadedPlaylist;
    private static Playlist expandedPlaylist;

    private AudioService() {
    }

    static synchronized void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static synchronized void onPlaylistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
    }
}
