/*
 * Runnable that closes the owner's dialog 3 and shows a long unable_to_get_track_info toast,
 * leaving every track field as it was.
 */
package com.mivorio.dev640835.app669193;

import android.widget.Toast;

final class Audio196037_TrackInfoFailedRunnable implements Runnable {

    final Audio196037 owner;

    Audio196037_TrackInfoFailedRunnable(Audio196037 owner)
	{
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
