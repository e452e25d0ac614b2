package com.calrirex.best_phone_ringtones;

final class Audioplayer_1583334829_5d5e42611e_TrackInfoRunnable
		implements Runnable
{
	final Audioplayer_1583334829_5d5e42611e 	owner;
	final AudioItem 	item;

	Audioplayer_1583334829_5d5e42611e_TrackInfoRunnable(final Audioplayer_1583334829_5d5e42611e owner, final AudioItem item)
	{
		this.owner	= owner;
		this.item	= item;
	}

	/**
	 * Shows dialog 2 using only the item's title and description, with every other info field
	 * cleared.
	 */
	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Audioplayer_1583334829_5d5e42611e.access$4600(this.owner);
		Audioplayer_1583334829_5d5e42611e.access$4800(this.owner);
		this.owner.infoTitle = item.title;
		this.owner.infoArtist = "";
		this.owner.infoAlbum = "";
		this.owner.infoDetails = "";
		this.owner.infoNotes = "";
		this.owner.infoDescription = item.description;
		Audioplayer_1583334829_5d5e42611e.access$4400(this.owner);
		this.owner.trackInfoRequested = true;
		this.owner.showDialog(2);
	}
}
