/*
 * Passes the results of a metadata fetch for one AudioItem to the activity. Status messages with
 * codes -1 and -3 become its errorMessage, and a finished download goes to onTrackDownloaded along
 * with the item.
 */
package com.mivorio.dev640835.app669193;

final class Audio196043_MetadataListener
  implements MetadataFetchTask.ResultListener
{
  final Audio196043 activity;
  final AudioItem item;

  Audio196043_MetadataListener(Audio196043 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Only error codes -1 and -3 store the message on the activity; all other codes are ignored.
   */
  @Override
  public final void onStatus(String message, int errorCode)
  {
    switch (errorCode)
    {
    default:
      return;
    case -1:
    // Both codes fall through to the assignment below the switch.
    case -3:
    }
    this.activity.errorMessage = message;
  }

  @Override
  public final void onResult(DownloadResult track)
  {
    Audio196043.onTrackDownloaded(this.activity, this.item, track);
  }
}
