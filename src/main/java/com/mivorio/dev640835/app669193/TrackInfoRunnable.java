package com.mivorio.dev640835.app669193;

final class TrackInfoRunnable implements Runnable {
    TrackInfoRunnable(Audio196031 owner, AudioItem item) { this.owner = owner; this.item = item; }
    private final Audio196031 owner;
    private final AudioItem item;

    @Override
    public final void run() {
        // Shows only the item's own title and description. The scroll is reset before the
        // fields are filled, unlike TrackInfoReceiver.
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
