/*
 * Copies a received TrackInfo for one AudioItem onto the activity's track fields, taking the title
 * and url from the item rather than from the info, and then refreshes the display.
 */
package com.mivorio.dev640835.app669193;

final class Audio196043_TrackInfoListener
  implements InfoListener
{
  final Audio196043 activity;
  final AudioItem item;

  Audio196043_TrackInfoListener(Audio196043 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is removed before the fields are filled. Dialog 2 is shown only after
    // trackInfoLoaded is set and playback is prepared.
    this.activity.removeDialog(3);
    Audio196043.resetTrackInfo(this.activity);
    this.activity.trackTitle = this.item.title;
    // A null info still counts as loaded, with empty strings rather than null for artist, album
    // and genre.
    if (info != null)
    {
      this.activity.artist = info.artist;
      this.activity.album = info.album;
      this.activity.genre = info.genre;
    }
    else
    {
      this.activity.artist = "";
      this.activity.album = "";
      this.activity.genre = "";
    }
    // The summary is always cleared, even when info is present.
    this.activity.summary = "";
    this.activity.trackUrl = this.item.uri;
    Audio196043.updateDisplay(this.activity);
    this.activity.trackInfoLoaded = true;
    // Here the scroll is reset after updateDisplay and after the flag is set, while
    // Audio196043_ItemInfoRunnable resets it before the fields are filled.
    Audio196043.resetTrackInfoScroll(this.activity);
    this.activity.showDialog(2);
  }
}
