package com.mivorio.dev640835.app669193;

/**
 * Receives the tags that AssetInfoTask or RemoteMetadataTask read from a file.
 */
public interface InfoListener {

    /**
     * Called on the UI thread; info is null when no tags could be read.
     */
    void onTrackInfo(TrackInfo info);
}
