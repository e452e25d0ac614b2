package com.calrirex.best_phone_ringtones;

final class Audioplayer_1583334829_5d5e42611e_TrackInfoListenerAdapter
		implements TrackInfoListener
{
	final Audioplayer_1583334829_5d5e42611e 	owner;
	final AudioItem 	item;

	Audioplayer_1583334829_5d5e42611e_TrackInfoListenerAdapter(final Audioplayer_1583334829_5d5e42611e owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	/**
	 * A null result still shows dialog 2, with artist, album and details blank. Notes are always
	 * cleared, and title and description come from the item.
	 */
	@Override
	public final void onResult(TrackInfoResult trackInfo)
	{
		this.owner.removeDialog(3);
		Audioplayer_1583334829_5d5e42611e.access$4600(this.owner);
		this.owner.infoTitle = this.item.title;
		if (trackInfo != null)
		{
			this.owner.infoArtist = trackInfo.artist;
			this.owner.infoAlbum = trackInfo.album;
			this.owner.infoDetails = trackInfo.details;
		}
		else
		{
			this.owner.infoArtist = "";
			this.owner.infoAlbum = "";
			this.owner.infoDetails = "";
		}
		this.owner.infoNotes = "";
		this.owner.infoDescription = this.item.description;
		Audioplayer_1583334829_5d5e42611e.access$4400(this.owner);
		this.owner.trackInfoRequested = true;
		Audioplayer_1583334829_5d5e42611e.access$4800(this.owner);
		this.owner.showDialog(2);
	}
}
