/*
 * Routes track-info callbacks for one AudioItem back to the player. A result is handed to
 * postTrackInfo together with the item it was requested for, and an error can record the failing
 * path on the player for later use.
 */
package com.calrirex.best_phone_ringtones;

final class TrackCallbackAdapter implements TrackCallback {
    final AudioItem item;
    final Audioplayer_1583554278_0d63a16979 audioplayer;

    TrackCallbackAdapter(Audioplayer_1583554278_0d63a16979 audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        Audioplayer_1583554278_0d63a16979.postTrackInfo(this.audioplayer, this.item, info);
    }

    @Override
    public void onTrackError(String path, int trackError) {
        // Only FILE_UNREADABLE and FILE_MISSING record the failing path. Any other code leaves
        // failedTrackPath as it was.
        if (trackError == TrackInfoRequest.FILE_UNREADABLE || trackError == TrackInfoRequest.FILE_MISSING) {
            this.audioplayer.failedTrackPath = path;
        }
    }
}
