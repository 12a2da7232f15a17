/*
 * Fills the owner's track-info fields when the info callback arrives, then swaps dialog 3 for
 * dialog 2. Title and description always come from the item; artist, album and year come from the
 * info, or are blank when it is null.
 */
package com.mivorio.dev640835.app669193;

final class TrackInfoReadyListener implements InfoListener {
    final AudioItem item;
    final Audio196033 owner;

    TrackInfoReadyListener(Audio196033 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoLabels();
        owner.showingTrackInfo = true;
        owner.resetTrackInfoScroll();
        owner.showDialog(2);
    }
}
