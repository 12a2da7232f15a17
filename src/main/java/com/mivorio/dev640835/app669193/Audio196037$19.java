package com.mivorio.dev640835.app669193;

import android.widget.Toast;

final class Audio196037$19 implements Runnable {

    final Audio196037 owner;

    Audio196037$19(Audio196037 a)
	{
        owner = a;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
