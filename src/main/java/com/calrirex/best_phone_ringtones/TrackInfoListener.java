package com.calrirex.best_phone_ringtones;

/**
 * Told on the UI thread when a track's info is ready; the result is null when the file has no
 * tags.
 */
interface TrackInfoListener {
    void onTrackInfoReady(TrackInfoResult result);
}
