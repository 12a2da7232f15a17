/*
 * Failure callback for a track-info fetch: removes the owner's dialog 3 and shows a long toast
 * saying the track info could not be found.
 */
package com.mivorio.dev640835.app669193;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio196033 owner;

    TrackInfoFailedRunnable(Audio196033 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
