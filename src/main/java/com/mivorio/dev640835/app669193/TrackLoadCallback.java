package com.mivorio.dev640835.app669193;

final class TrackLoadCallback implements MetadataFetchTask.ResultListener {
    TrackLoadCallback(Audio196031 owner, AudioItem item) { this.owner = owner; this.item = item; }
    private final Audio196031 owner;
    private final AudioItem item;

    @Override
    public final void onResult(DownloadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onStatus(String html, int reason) {
        // Only reasons -3 and -1 keep the stream address on the owner; other reasons are ignored.
        switch (reason) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
            default:
                // Do nothing
        }
    }

}
