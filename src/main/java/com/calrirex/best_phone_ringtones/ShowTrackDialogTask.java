/*
 * Runnable that shows track info for an AudioItem from the item's own fields alone. It removes
 * dialog 3, cancels any pending request and calls removeTrackInfoDialog, then takes title and
 * description from the item and blanks artist, album, genre and notes before building the text and
 * showing dialog 2.
 */
package com.calrirex.best_phone_ringtones;

final class ShowTrackDialogTask implements Runnable {
    final AudioItem item;
    final Audioplayer_1583554278_0d63a16979 audioplayer;

    ShowTrackDialogTask(Audioplayer_1583554278_0d63a16979 audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);
        Audioplayer_1583554278_0d63a16979.cancelTrackInfoRequest(this.audioplayer);
        Audioplayer_1583554278_0d63a16979.removeTrackInfoDialog(this.audioplayer);
        this.audioplayer.trackTitle = this.item.title;
        this.audioplayer.trackArtist = "";
        this.audioplayer.trackAlbum = "";
        this.audioplayer.trackGenre = "";
        this.audioplayer.trackNotes = "";
        this.audioplayer.trackDescription = this.item.description;

        Audioplayer_1583554278_0d63a16979.buildTrackInfoText(this.audioplayer);
        this.audioplayer.trackInfoAvailable = true;
        this.audioplayer.showDialog(2);
    }
}
