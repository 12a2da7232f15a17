/*
 * Callback for a track info lookup on one item of an Audio196029 activity. When info arrives, it
 * closes dialog 3 and resets the activity's trackInfo fields. It fills them from the item and from
 * the info when there is any, updates the text, and then opens dialog 2 with showingTrackInfo set.
 */
package com.mivorio.dev640835.app669193;

/**
 * Removes dialog 3, fills the track info fields from the result, then shows dialog 2.
 */
final class Audio196029_TrackInfoListener implements InfoListener {

    final Audio196029 activity;
    final AudioItem item;

    Audio196029_TrackInfoListener(final Audio196029 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with empty artist, album and year. Title and
        // description always come from the item.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // This path never carries stream data, so the shoutcast section is always cleared here.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoText();
        // The scroll is reset only after showingTrackInfo becomes true.
        this.activity.showingTrackInfo = true;
        this.activity.resetTrackInfoScroll();
        this.activity.showDialog(2);
    }
}
