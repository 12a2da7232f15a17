package com.mivorio.dev640835.app669193;

/**
 * Listener bound to the Audio196028 activity and to the item whose track info was requested.
 */
final class Audio196028$16 implements MetadataFetchTask.ResultListener {

    final Audio196028 val$dialogs;
    final AudioItem val$item;

    Audio196028$16(final Audio196028 v, final AudioItem val$item) {
        this.val$dialogs = v;
        this.val$item = val$item;
    }

    @Override
    public final void onStatus(final String val$lastBadHtmlCode1, final int val$lastBadHtmlCode2) {
        // Only these two error codes keep the message
        switch (val$lastBadHtmlCode2) {
            case -3:
            // For any other code the stored lastBadHtml stays as it was. No dialog is shown
            // on failure here.
            case -1: {
                this.val$dialogs.lastBadHtml = val$lastBadHtmlCode1;
                break;
            }
            default:
                break;
        }
    }

    @Override
    public final void onResult(final DownloadResult val$metadata) {
        this.val$dialogs.showTrackInfo(this.val$item, val$metadata);
    }
}
