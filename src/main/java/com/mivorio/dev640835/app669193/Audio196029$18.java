package com.mivorio.dev640835.app669193;

/**
 * Shows dialog 2 with only the item's title and description. The other fields are left empty.
 */
final class Audio196029$18 implements Runnable {

    final Audio196029 val$dialogs;
    final AudioItem val$item;

    Audio196029$18(final Audio196029 val$dialogs, final AudioItem val$item) {
        this.val$dialogs = val$dialogs;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this.val$dialogs.removeDialog(3);
        this.val$dialogs.resetTrackInfo();
        // Here the labels are updated before the fields are filled and before showingTrackInfo is
        // set.
        this.val$dialogs.updateTrackInfoLabels();
        this.val$dialogs.trackInfoTitle = this.val$item.title;
        this.val$dialogs.trackInfoArtist = "";
        this.val$dialogs.trackInfoAlbum = "";
        this.val$dialogs.trackInfoYear = "";
        this.val$dialogs.trackInfoShoutcast = "";
        this.val$dialogs.trackInfoDescription = this.val$item.description;
        this.val$dialogs.updateTrackInfoText();
        this.val$dialogs.showingTrackInfo = true;
        this.val$dialogs.showDialog(2);
    }
}
