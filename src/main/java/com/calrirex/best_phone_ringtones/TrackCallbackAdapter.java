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
        Audioplayer_1583554278_0d63a16979.access$2700(this.audioplayer, this.item, info);
    }

    @Override
    public void onTrackError(String path, int trackError) {
        // Only error codes -3 and -1 record the failing path. Any other code leaves
        // failedTrackPath as it was.
        if (trackError == -3 || trackError == -1) {
            this.audioplayer.failedTrackPath = path;
        }
    }
}
