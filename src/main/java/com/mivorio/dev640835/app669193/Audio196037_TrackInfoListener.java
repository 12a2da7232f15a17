/*
 * Takes a tag lookup result for one item and shows it in the owner's info dialog. Title and
 * description come from the item, artist, album and year come from the TrackInfo, and
 * trackShoutcast is always blank.
 */
package com.mivorio.dev640835.app669193;

final class Audio196037_TrackInfoListener implements InfoListener {

    final Audio196037 owner;
    final AudioItem item;

    Audio196037_TrackInfoListener(Audio196037 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        Audio196037.clearTrackInfo(owner);
        owner.trackTitle = item.title;
        // A null trackinfo blanks artist, album and year instead of keeping values from the
        // previous track.
        if(trackinfo != null)
        {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackYear = trackinfo.year;
        } else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio196037.updateTrackInfoText(owner);
        owner.showingTrackInfo = true;
        // Here the scroll is reset after the text update, the reverse of the item-only runnable's
        // order; in both, it happens before showDialog(2).
        Audio196037.resetTrackInfoScroll(owner);
        owner.showDialog(2);
    }
}
