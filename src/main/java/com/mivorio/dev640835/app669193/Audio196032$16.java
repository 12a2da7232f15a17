package com.mivorio.dev640835.app669193;

final class Audio196032$16 implements DownloadTask.ResultListener {
    final Audio196032 activity;
    final AudioItem item;

    Audio196032$16(Audio196032 a, AudioItem i) {
        activity = a;
        item = i;
    }

    @Override
    public final void onResult(DownloadResult r) {
        Audio196032.access$3000(activity, item, r);
    }

    @Override
    public final void onStatus(String html, int status) {
        // Only status codes -3 and -1 keep the page HTML on the activity. Every other status is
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
