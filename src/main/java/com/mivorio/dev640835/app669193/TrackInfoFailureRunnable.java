/*
 * Closes the owner's dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev640835.app669193;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    TrackInfoFailureRunnable(Audio196031 owner) { this.owner = owner; }
    private final Audio196031 owner;

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
