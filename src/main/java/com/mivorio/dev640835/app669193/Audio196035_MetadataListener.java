/*
 * Connects a stream metadata fetch for one item back to Audio196035. A result is handed to
 * showTrackInfo together with the item, and status reports may store their text in lastBadHtml.
 */
package com.mivorio.dev640835.app669193;

final class Audio196035_MetadataListener implements MetadataFetchTask.ResultListener {
    final Audio196035 activity;
    final AudioItem item;

    Audio196035_MetadataListener(Audio196035 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        // The item given at construction travels with the result, so the dialog names the track
        // that was asked for.
        this.activity.showTrackInfo(this.item, downloadResult);
    }

    @Override
    public final void onStatus(String bad_html, int result) {
        // bad_html is kept only for result codes -3 and -1; every other code is ignored.
        switch (result) {
            case -3:
            case -1:
                this.activity.lastBadHtml = bad_html;
                break;
            default:
                break;
        }
    }
}
