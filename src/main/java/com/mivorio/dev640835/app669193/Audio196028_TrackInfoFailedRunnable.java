/*
 * Runs when track info cannot be obtained. It leaves the activity's stored track info fields
 * unchanged.
 */
package com.mivorio.dev640835.app669193;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying that track info is unavailable.
 */
final class Audio196028_TrackInfoFailedRunnable implements Runnable {

    final Audio196028 activity;

    Audio196028_TrackInfoFailedRunnable(final Audio196028 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The activity serves as the toast's Context.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
