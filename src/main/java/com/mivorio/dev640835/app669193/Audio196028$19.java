package com.mivorio.dev640835.app669193;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying that track info is unavailable.
 */
final class Audio196028$19 implements Runnable {

    final Audio196028 val$dialogs;

    Audio196028$19(final Audio196028 v) {
        this.val$dialogs = v;
    }

    @Override
    public final void run() {
        this.val$dialogs.removeDialog(3);
        Toast.makeText(this.val$dialogs, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
