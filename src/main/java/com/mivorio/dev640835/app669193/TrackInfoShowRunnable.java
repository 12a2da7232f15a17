/*
 * Shows dialog 2 with only the item's title and description and blanks the other fields. Unlike
 * TrackInfoReadyListener, it resets the scroll before refreshing the labels rather than after.
 */
package com.mivorio.dev640835.app669193;

final class TrackInfoShowRunnable implements Runnable {
    final AudioItem item;
    final Audio196033 owner;

    TrackInfoShowRunnable(Audio196033 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.resetTrackInfoScroll();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoLabels();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
