/*
 * Adapts TrackCallback to the owner: track info is posted through the owner with the item it
 * belongs to, and some error codes record their message on the owner.
 */
package com.calrirex.best_phone_ringtones;

final class Audioplayer_1583334829_5d5e42611e_TrackCallbackAdapter
		implements TrackCallback
{
	final Audioplayer_1583554278_0d63a16979 	owner;
	final AudioItem 	item;

	Audioplayer_1583334829_5d5e42611e_TrackCallbackAdapter(final Audioplayer_1583554278_0d63a16979 owner, final AudioItem item)
	{
		this.owner	= owner;
		this.item	= item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// The item captured at construction ties the info to the track it was requested for.
		Audioplayer_1583554278_0d63a16979.postTrackInfo(owner, item, trackInfo);
	}

	@Override
	public final void onTrackError(String message, int code)
	{
		// Only FILE_MISSING and FILE_UNREADABLE store the message; other codes are ignored.
		switch (code) {
		case TrackInfoRequest.FILE_UNREADABLE:
		case TrackInfoRequest.FILE_MISSING:
			this.owner.failedTrackPath = message;
		}
	}
}
