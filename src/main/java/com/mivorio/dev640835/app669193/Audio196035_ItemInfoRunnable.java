/*
 * Shows dialog 2 for an item without looked-up info. When run, it ends progress dialog 3, fills
 * only the title and description from the item and blanks the other four fields. Blanking them
 * keeps artist, album, year and shoutcast text from the previous item out of the dialog.
 */
package com.mivorio.dev640835.app669193;

final class Audio196035_ItemInfoRunnable implements Runnable {
    final Audio196035 activity;
    final AudioItem item;

    Audio196035_ItemInfoRunnable(Audio196035 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // This path has no track info, so only the item's title and description are shown.
        // resetTrackInfoScroll() runs before the fields are set.
        this.activity.removeDialog(3);
        Audio196035.clearTrackInfo(this.activity);
        Audio196035.resetTrackInfoScroll(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio196035.refreshTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
