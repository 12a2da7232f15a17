/*
 * Receives the outcome of a metadata fetch for one audio item and reports it back to the activity.
 */
package com.mivorio.dev640835.app669193;

final class Audio196032_MetadataListener implements MetadataFetchTask.ResultListener {
    final Audio196032 activity;
    final AudioItem item;

    Audio196032_MetadataListener(Audio196032 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        // The item captured at construction goes along with the result, so the result is matched
        // to the item whose fetch started it.
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onStatus(String html, int status) {
        // Only status codes -3 and -1 keep the address on the activity. Every other status is
        // ignored.
        switch (status) {
            case -3:
            case -1:
                activity.lastHtml = html;
                break;

            default:
                break;
        }
    }
}
