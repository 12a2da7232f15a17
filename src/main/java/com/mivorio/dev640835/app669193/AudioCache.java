/*
 * Declares the download cache for audio files. Setters record a path, progress, status, download
 * flag and playback position for each uri, and getters return defaults for unknown uris instead of
 * failing. Path helpers name the final file and its partial download, and a single listener hears
 * status changes.
 */
package com.mivorio.dev640835.app669193;

/**
 * The download cache of audio files, keyed by the uri each file was downloaded from. Every setter
 * creates the entry of an unknown uri.
 */
public interface AudioCache {

    /** Told of every status change of an item. */
    interface Listener {
        void onStatusChanged(String url, CacheItem.Status status);
    }

    /** Path for a partial download of uri: its file path + ".part". */
    String getTempPath(String uri);

    void setItemDownloaded(String uri, boolean downloaded);

    void setItemPath(String uri, String path);

    void setItemStatus(String uri, CacheItem.Status status);

    /**
     * Stores progress and status together in one call.
     */
    void setItemStatus(String uri, int percentComplete, CacheItem.Status status);

    /** Download progress in percent. */
    void setItemProgress(String uri, int percentComplete);

    /** Resume position of the item's playback, in ms. */
    void setPlaybackPosition(String uri, int positionMs);

    /** One listener; null clears it. */
    void setListener(AudioCache.Listener listener);

    /**
     * True for any uri that a setter has touched, even when nothing has been downloaded yet.
     */
    boolean hasItem(String uri);

    /** True when the item exists and is downloaded. */
    boolean isInCache(String uri);

    /** NONE for an unknown uri. */
    CacheItem.Status getItemStatus(String uri);

    /** "" for an unknown uri. */
    String getFilePath(String uri);

    /** CacheItem.empty() for an unknown uri. */
    CacheItem getItem(String uri);

    /** Directory of the cached files. */
    String getCachePath();

    /** A new, unused file path in getCachePath() for uri, with the uri's extension. */
    String createFilePath(String uri);
}
