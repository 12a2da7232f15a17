package com.mivorio.dev640835.app669193;

import android.widget.Toast;

final class Audio196032$19 implements Runnable {
    final Audio196032 activity;

    Audio196032$19(Audio196032 a) {
        activity = a;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
