/*
 * When run, closes progress dialog 3 on Audio196032 and shows a long toast saying the track info
 * could not be obtained. It keeps only the activity reference.
 */
package com.mivorio.dev640835.app669193;

import android.widget.Toast;

final class Audio196032_TrackInfoFailedRunnable implements Runnable {
    final Audio196032 activity;

    Audio196032_TrackInfoFailedRunnable(Audio196032 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
