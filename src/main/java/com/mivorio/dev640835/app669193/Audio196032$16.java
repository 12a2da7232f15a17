package com.mivorio.dev640835.app669193;

final class Audio196032$16 implements MetadataFetchTask.ResultListener {
    final Audio196032 activity;
    final AudioItem item;

    Audio196032$16(Audio196032 a, AudioItem i) {
        activity = a;
        item = i;
    }

    @Override
    public final void onResult(DownloadResult r) {
        activity.showTrackInfo(item, r);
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
