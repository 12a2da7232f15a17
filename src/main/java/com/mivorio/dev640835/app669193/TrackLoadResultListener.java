package com.mivorio.dev640835.app669193;

import com.mivorio.dev640835.app669193.MetadataFetchTask.ResultListener;

final class TrackLoadResultListener implements ResultListener {
    final AudioItem item;
    final Audio196033 owner;

    TrackLoadResultListener(Audio196033 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        // Forwards the result together with the item this listener was created for.
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onStatus(String html, int errorCode) {
        // Only error codes -3 and -1 keep the stream address on the owner. Every other error code
        // is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
        }
    }
}
