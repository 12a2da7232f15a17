/*
 * Connects a MetadataFetchTask to Audio196037. Each result goes to the owner's static
 * showTrackInfo together with the item fixed at construction. Of the status callbacks, only two
 * error codes matter, and their message is stored in the owner's errorMessage.
 */
package com.mivorio.dev640835.app669193;

/**
 * Passes download results on to the track info display.
 */
final class Audio196037_MetadataListener implements MetadataFetchTask.ResultListener {

    final Audio196037 owner;
    final AudioItem item;

    Audio196037_MetadataListener(Audio196037 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
	@Override
    public final void onResult(DownloadResult result)
    {
        // The result is passed on unchanged; there is no null check at this point.
        Audio196037.showTrackInfo(owner, item, result);
    }

	@Override
    public final void onStatus(String message, int code)
    {
        // Only codes -1 and -3 record the message as the error. Every other code is ignored.
        switch(code)
        {
        case -2: 
        case 0: 
        case 1:
        case 2:
        default:
            return;

        case -1:
        case -3:
            owner.errorMessage = message;
            break;
        }
    }
}
