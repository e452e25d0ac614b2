package com.calrirex.best_phone_ringtones;

/**
 * The tags read from an audio file; each is null when the file lacks it.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
