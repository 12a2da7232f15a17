/*
 * Runs TrackInfo.read off the UI thread on the first address passed to execute, then delivers the
 * result, or null, to the listener.
 */
package com.mivorio.dev640835.app669193;

/**
 * Reads the tags of a track at a web address with MediaMetadataRetriever and hands them to an
 * InfoListener on the UI thread; null when the file can't be read.
 */
public class RemoteMetadataTask extends TrackInfoTask<String, TrackInfo> {

    private final InfoListener listener;

    public RemoteMetadataTask(InfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        return TrackInfo.read(null, urls[0]);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // AsyncTask does not call this for a cancelled task, so the listener of a cancelled task
        // gets nothing.
        listener.onTrackInfo(info);
    }
}
