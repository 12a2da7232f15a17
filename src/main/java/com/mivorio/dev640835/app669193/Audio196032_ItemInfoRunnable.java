/*
 * Loads a stored audio item's own title and description into the activity's track-info fields and
 * shows the info dialog, without fetching anything, using the activity's static helpers to clear,
 * rescroll and redraw the text.
 */
package com.mivorio.dev640835.app669193;

final class Audio196032_ItemInfoRunnable implements Runnable {
    final Audio196032 activity;
    final AudioItem item;

    Audio196032_ItemInfoRunnable(Audio196032 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio196032.clearTrackInfo(activity);

        Audio196032.resetTrackInfoScroll(activity);

        // Shows dialog 2 with only the item's title and description. Artist, album, year and
        // trackInfoShoutcast are cleared.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // This runs only after all six fields are assigned, so the rebuilt text shows the new
        // values and not those of the previous track.
        Audio196032.updateTrackInfoText(activity);

        activity.showingTrackInfo = true;
        activity.showDialog(2);

    }
}
