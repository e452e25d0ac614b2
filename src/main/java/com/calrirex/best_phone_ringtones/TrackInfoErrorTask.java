/*
 * Runnable that removes dialog 3 from the player and then shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.calrirex.best_phone_ringtones;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audioplayer_1583554278_0d63a16979 audioplayer;

    TrackInfoErrorTask(Audioplayer_1583554278_0d63a16979 audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);
        // Dialog 3 is removed before the toast appears.
        Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
