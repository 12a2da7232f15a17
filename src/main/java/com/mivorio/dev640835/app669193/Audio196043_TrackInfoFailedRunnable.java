/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast on the activity.
 */
package com.mivorio.dev640835.app669193;

import android.widget.Toast;

final class Audio196043_TrackInfoFailedRunnable
  implements Runnable
{
  final Audio196043 activity;

  Audio196043_TrackInfoFailedRunnable(Audio196043 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
