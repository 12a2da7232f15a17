package com.mivorio.dev640835.app669193;

import com.mivorio.dev640835.app669193.Downloader.ResultListener;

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
        Audio196033.access$3000(owner, item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned html on the owner. Every other error code
        // is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastHtml = html;
                break;
        }
    }
}
