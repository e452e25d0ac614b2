/*
 * Receives a finished track-info lookup for one AudioItem and shows it on the player. It removes
 * dialog 3 and cancels the request, then takes title and description from the item and artist,
 * album and genre from the result. Finally it builds the text, calls removeTrackInfoDialog and
 * shows dialog 2.
 */
package com.calrirex.best_phone_ringtones;

final class TrackInfoLoadedHandler implements TrackInfoListener {
    final AudioItem item;
    final Audioplayer_1583554278_0d63a16979 audioplayer;

    TrackInfoLoadedHandler(Audioplayer_1583554278_0d63a16979 audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(TrackInfoResult result) {
        this.audioplayer.removeDialog(3);
        Audioplayer_1583554278_0d63a16979.cancelTrackInfoRequest(this.audioplayer);
        this.audioplayer.trackTitle = this.item.title;
        // A null result leaves artist, album and genre empty, the same as ShowTrackDialogTask.
        if (result != null) {
            this.audioplayer.trackArtist = result.artist;
            this.audioplayer.trackAlbum = result.album;
            this.audioplayer.trackGenre = result.genre;
        }
        else {
        	this.audioplayer.trackArtist = "";
        	this.audioplayer.trackAlbum = "";
        	this.audioplayer.trackGenre = "";
        }
        this.audioplayer.trackNotes = "";
        this.audioplayer.trackDescription = this.item.description;

        Audioplayer_1583554278_0d63a16979.buildTrackInfoText(this.audioplayer);
        this.audioplayer.trackInfoAvailable = true;
        Audioplayer_1583554278_0d63a16979.removeTrackInfoDialog(this.audioplayer);
        this.audioplayer.showDialog(2);
    }
}
