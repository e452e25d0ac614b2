package com.calrirex.best_phone_ringtones;

/**
 * Answers a TrackInfoRequest, on its worker thread.
 */
interface TrackCallback {
    void onTrackInfo(TrackInfo info);

    /**
     * @param trackError TrackInfoRequest.FILE_MISSING or TrackInfoRequest.FILE_UNREADABLE
     */
    void onTrackError(String path, int trackError);
}
