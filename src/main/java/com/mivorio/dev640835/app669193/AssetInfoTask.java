/*
 * Reads track tags from an asset file descriptor in doInBackground and passes the result, which
 * may be null, to the listener given at construction once onPostExecute runs.
 */
package com.mivorio.dev640835.app669193;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the tags of an asset track with MediaMetadataRetriever and hands them to an InfoListener
 * on the UI thread; null when the file can't be read. Closes the descriptor.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final InfoListener listener;

    public AssetInfoTask(InfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only files[0] is read, so execute must be given at least one descriptor; an empty array
        // throws ArrayIndexOutOfBoundsException.
        return TrackInfo.read(files[0], null);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
