/*
 * Fills the activity's track fields from the AudioItem alone, leaving artist, album, genre and
 * summary empty, and takes the title and url from the item. It then refreshes the display, marks
 * the info loaded and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev640835.app669193;

final class Audio196043_ItemInfoRunnable
  implements Runnable
{
  final Audio196043 activity;
  final AudioItem item;

  Audio196043_ItemInfoRunnable(Audio196043 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Gives the same fields as a null info in the info listener, except that resetTrackInfoScroll
   * runs before the fields are set.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio196043.resetTrackInfo(this.activity);
    Audio196043.resetTrackInfoScroll(this.activity);
    this.activity.trackTitle = this.item.title;
    this.activity.artist = "";
    this.activity.album = "";
    this.activity.genre = "";
    this.activity.summary = "";
    this.activity.trackUrl = this.item.uri;
    Audio196043.updateDisplay(this.activity);
    // The flag is set only after updateDisplay, so the display is refreshed while trackInfoLoaded
    // still holds its earlier value.
    this.activity.trackInfoLoaded = true;
    this.activity.showDialog(2);
  }
}
