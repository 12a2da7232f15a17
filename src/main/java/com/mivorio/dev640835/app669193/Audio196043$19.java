package com.mivorio.dev640835.app669193;

import android.widget.Toast;

final class Audio196043$19
  implements Runnable
{
  final Audio196043 activity;

  Audio196043$19(Audio196043 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
