package com.mivorio.dev640835.app669193;

/**
 * Removes dialog 3, fills the track info fields from the result, then shows dialog 2.
 */
final class Audio196028$17 implements InfoListener {

    final Audio196028 val$dialogs;
    final AudioItem val$item;

    Audio196028$17(final Audio196028 val$dialogs, final AudioItem val$item) {
        this.val$dialogs = val$dialogs;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo val$shoutcastTitle) {
        this.val$dialogs.removeDialog(3);
        this.val$dialogs.resetTrackInfo();
        this.val$dialogs.trackInfoTitle = this.val$item.title;
        // A null result still shows the dialog, with empty artist, album and year. Title and
        // description always come from the item.
        if (val$shoutcastTitle != null) {
            this.val$dialogs.trackInfoArtist = val$shoutcastTitle.artist;
            this.val$dialogs.trackInfoAlbum = val$shoutcastTitle.album;
            this.val$dialogs.trackInfoYear = val$shoutcastTitle.year;
        }
        else {
            this.val$dialogs.trackInfoArtist = "";
            this.val$dialogs.trackInfoAlbum = "";
            this.val$dialogs.trackInfoYear = "";
        }
        this.val$dialogs.trackInfoShoutcast = "";
        this.val$dialogs.trackInfoDescription = this.val$item.description;
        this.val$dialogs.updateTrackInfoText();
        // The labels are updated only after showingTrackInfo becomes true.
        this.val$dialogs.showingTrackInfo = true;
        this.val$dialogs.updateTrackInfoLabels();
        this.val$dialogs.showDialog(2);
    }
}
