/*
 * Receives a MetadataFetchTask's callbacks for one requested item. Status callbacks may store the
 * returned html on the activity. A result goes to the activity's showTrackInfo together with the
 * item.
 */
package com.mivorio.dev640835.app669193;

/**
 * Listener bound to the Audio196028 activity and to the item whose track info was requested.
 */
final class Audio196028_MetadataListener implements MetadataFetchTask.ResultListener {

    final Audio196028 activity;
    final AudioItem item;

    Audio196028_MetadataListener(final Audio196028 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStatus(final String html, final int status) {
        // Only these two error codes keep the message
        switch (status) {
            case -3:
            // For any other code the stored lastBadHtml stays as it was. No dialog is shown
            // on failure here.
            case -1: {
                // A later -1 or -3 status overwrites this value, so only the most recent html is
                // kept.
                this.activity.lastBadHtml = html;
                break;
            }
            default:
                break;
        }
    }

    @Override
    public final void onResult(final DownloadResult result) {
        // The stored item travels with the result, so showTrackInfo knows which item the request
        // was for.
        this.activity.showTrackInfo(this.item, result);
    }
}
