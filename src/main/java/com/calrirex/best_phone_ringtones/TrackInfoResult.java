package com.calrirex.best_phone_ringtones;

/**
 * A track's info as the player screen shows it, with "" for a missing tag.
 */
final class TrackInfoResult {
    final String artist;
    final String album;
    final String genre;

    TrackInfoResult(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
