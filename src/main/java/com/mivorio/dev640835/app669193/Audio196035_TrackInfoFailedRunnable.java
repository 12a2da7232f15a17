/*
 * Ends a failed track-info request in Audio196035 with a long unable_to_get_track_info toast in
 * place of the info dialog. It holds nothing but the activity.
 */
package com.mivorio.dev640835.app669193;

import android.widget.Toast;

final class Audio196035_TrackInfoFailedRunnable implements Runnable {
    final Audio196035 activity;

    Audio196035_TrackInfoFailedRunnable(Audio196035 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dismisses dialog 3 and shows a toast instead.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
