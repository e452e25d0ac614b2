/*
 * Runnable that drops the owner's dialog 3 and shows a long toast saying track info could not be
 * obtained.
 */
package com.calrirex.best_phone_ringtones;

import android.widget.Toast;

final class Audioplayer_1583334829_5d5e42611e_TrackInfoErrorRunnable
		implements Runnable
{
	final Audioplayer_1583554278_0d63a16979 	owner;

	Audioplayer_1583334829_5d5e42611e_TrackInfoErrorRunnable(final Audioplayer_1583554278_0d63a16979 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
