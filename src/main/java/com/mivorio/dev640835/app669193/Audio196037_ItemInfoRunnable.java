/*
 * Shows the owner's info dialog using only the item's own text. It drops dialog 3, clears and
 * refills the owner's track fields, refreshes the text through updateTrackInfoText, marks
 * showingTrackInfo and finally shows dialog 2.
 */
package com.mivorio.dev640835.app669193;

/**
 * Fallback that shows only the item's title and description, with every other field blank.
 */
final class Audio196037_ItemInfoRunnable implements Runnable {

    final Audio196037 owner;
    final AudioItem item;

    Audio196037_ItemInfoRunnable(Audio196037 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio196037.clearTrackInfo(owner);
        // Scroll is reset here before the text fields are set.
        Audio196037.resetTrackInfoScroll(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        // The text refresh reads the fields assigned just above, so it has to come after every one
        // of them.
        Audio196037.updateTrackInfoText(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
