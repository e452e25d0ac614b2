/*
 * Receives a track-info result for one item, copies it into the owner's track fields, rebuilds the
 * owner's info text and opens dialog 2.
 */
package com.calrirex.best_phone_ringtones;

final class Audioplayer_1583334829_5d5e42611e_TrackInfoListenerAdapter
		implements TrackInfoListener
{
	final Audioplayer_1583554278_0d63a16979 	owner;
	final AudioItem 	item;

	Audioplayer_1583334829_5d5e42611e_TrackInfoListenerAdapter(final Audioplayer_1583554278_0d63a16979 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	/**
	 * A null result still shows dialog 2, with artist, album and genre blank. Notes are always
	 * cleared, and title and description come from the item.
	 */
	@Override
	public final void onTrackInfoReady(TrackInfoResult trackInfo)
	{
		this.owner.removeDialog(3);
		// The request is cancelled before the fields are filled, and the text is built only after
		// every field is set.
		Audioplayer_1583554278_0d63a16979.cancelTrackInfoRequest(this.owner);
		this.owner.trackTitle = this.item.title;
		if (trackInfo != null)
		{
			this.owner.trackArtist = trackInfo.artist;
			this.owner.trackAlbum = trackInfo.album;
			this.owner.trackGenre = trackInfo.genre;
		}
		else
		{
			this.owner.trackArtist = "";
			this.owner.trackAlbum = "";
			this.owner.trackGenre = "";
		}
		this.owner.trackNotes = "";
		this.owner.trackDescription = this.item.description;
		Audioplayer_1583554278_0d63a16979.buildTrackInfoText(this.owner);
		// Set only after buildTrackInfoText, so the flag is raised once the text reflects the new
		// fields.
		this.owner.trackInfoAvailable = true;
		Audioplayer_1583554278_0d63a16979.removeTrackInfoDialog(this.owner);
		this.owner.showDialog(2);
	}
}
