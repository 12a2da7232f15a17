/*
 * Plain holder that MetadataFetchTask fills from one status page; a failed fetch yields the shared
 * empty() instance, whose counts are all 0 and whose song is "".
 */
package com.mivorio.dev640835.app669193;

/**
 * A live stream's server status, as MetadataFetchTask reads it from the server's status page:
 * whether the stream is up, its listener counts, its bitrate and the song now playing.
 */
public final class DownloadResult {

    private static final DownloadResult EMPTY = new DownloadResult();

    /** Non-zero when the stream is online. */
    public int status;
    public int currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    /**
     * Package-private so that MetadataFetchTask can set it; readers use getSongTitle().
     */
    String songTitle = "";

    DownloadResult() {
    }

    /**
     * The shared result that stands for no status; compared by identity.
     */
    public static DownloadResult empty() {
        return EMPTY;
    }

    /**
     * The song now playing, "" when the server names none.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
