/*
 * Takes the result of a track-info lookup for one AudioItem, copies it into the track-info fields
 * of Audio196032 and then opens dialog 2 to show them. The steps run in a fixed order: dialog 3 is
 * removed and clearTrackInfo is called, the fields are written, and updateTrackInfoText runs on
 * them. Then showingTrackInfo is set and resetTrackInfoScroll runs just before showDialog(2).
 * Title and description come from the item even when the lookup returned nothing.
 */
package com.mivorio.dev640835.app669193;

final class Audio196032_TrackInfoListener implements InfoListener {
    final Audio196032 activity;
    final AudioItem item;

    Audio196032_TrackInfoListener(Audio196032 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio196032.clearTrackInfo(activity);

        activity.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year, so values from an earlier item don't
        // show up in dialog 2.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        // Always cleared. Title and description always come from the item.
        activity.trackInfoShoutcast = "";

        activity.trackInfoDescription = item.description;
        Audio196032.updateTrackInfoText(activity);

        activity.showingTrackInfo = true;
        Audio196032.resetTrackInfoScroll(activity);
        activity.showDialog(2);

    }
}
