/*
 * Handles the case where an item has no fetched track info and its own fields are shown instead.
 * It clears the stored track info and resets the scroll. It then fills the activity's six track
 * info fields, rebuilds the text, and opens the dialog.
 */
package com.mivorio.dev640835.app669193;

/**
 * Shows dialog 2 with only the item's title and description. The other fields are left empty.
 */
final class Audio196028_ItemInfoRunnable implements Runnable {

    final Audio196028 activity;
    final AudioItem item;

    Audio196028_ItemInfoRunnable(final Audio196028 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        // Here the scroll is reset before the fields are filled and before showingTrackInfo is
        // set.
        this.activity.resetTrackInfoScroll();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // This runs only after all six fields are assigned, so the rebuilt text uses this item's
        // values.
        this.activity.updateTrackInfoText();
        // This is set before showDialog(2), so the flag is already true while the dialog is
        // created.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
