/*
 * Handles the answer to a track-info lookup for one item. It closes dialog 3, clears the owner's
 * fields and fills them with the item's title and description and the result's artist, album and
 * year. When the result is null those three are blank. It then refreshes the labels, resets the
 * scroll and opens dialog 2.
 */
package com.mivorio.dev640835.app669193;

final class TrackInfoReceiver implements InfoListener {
    TrackInfoReceiver(Audio196031 owner, AudioItem item) { this.owner  = owner; this.item = item; }
    private final Audio196031 owner;
    private final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo resultInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        if (resultInfo != null) {
            owner.trackInfoArtist = resultInfo.artist;
            owner.trackInfoAlbum = resultInfo.album;
            owner.trackInfoYear = resultInfo.year;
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
