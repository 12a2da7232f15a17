/*
 * Copies the result of a track-info lookup for one AudioItem into the track-info fields of
 * Audio196035 and opens dialog 2 to show them. Title and description always come from the item,
 * and artist, album and year come from the lookup. The shoutcast field is always empty on this
 * path. Unlike Audio196035_ItemInfoRunnable, the scroll reset here comes after the fields are
 * written.
 */
package com.mivorio.dev640835.app669193;

final class Audio196035_TrackInfoListener implements InfoListener {
    final Audio196035 activity;
    final AudioItem item;

    Audio196035_TrackInfoListener(Audio196035 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. Null track info leaves empty strings, so
        // values from the previous track are never shown.
        this.activity.removeDialog(3);
        Audio196035.clearTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The new field values are pushed into the dialog views before the flag is set and the
        // dialog shown.
        Audio196035.refreshTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        // resetTrackInfoScroll() runs after the fields and views are set and before the dialog opens.
        Audio196035.resetTrackInfoScroll(this.activity);
        this.activity.showDialog(2);
    }
}
