package com.calrirex.best_phone_ringtones;

/**
 * Runnable version of the listener's null-result path: it shows dialog 2 for the item with artist,
 * album, genre and notes blank.
 */
final class Audioplayer_1583334829_5d5e42611e_TrackInfoRunnable
		implements Runnable
{
	final Audioplayer_1583554278_0d63a16979 	owner;
	final AudioItem 	item;

	Audioplayer_1583334829_5d5e42611e_TrackInfoRunnable(final Audioplayer_1583554278_0d63a16979 owner, final AudioItem item)
	{
		this.owner	= owner;
		this.item	= item;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Audioplayer_1583554278_0d63a16979.cancelTrackInfoRequest(this.owner);
		// Unlike the listener, the info dialog is removed before the fields are reset.
		Audioplayer_1583554278_0d63a16979.removeTrackInfoDialog(this.owner);
		this.owner.trackTitle = item.title;
		this.owner.trackArtist = "";
		this.owner.trackAlbum = "";
		this.owner.trackGenre = "";
		this.owner.trackNotes = "";
		this.owner.trackDescription = item.description;
		// Title and description still come from the item, so the text is built from them even
		// without any track info.
		Audioplayer_1583554278_0d63a16979.buildTrackInfoText(this.owner);
		this.owner.trackInfoAvailable = true;
		this.owner.showDialog(2);
	}
}
