/*
 * Plain serializable record of one cached audio file, read and written through its public fields;
 * every uri with no entry shares the one empty() instance.
 */
package com.mivorio.dev640835.app669193;

import java.io.Serializable;

/**
 * One entry of the audio cache: its file, whether the file is complete, its status, download
 * progress and playback resume position.
 */
public class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Every unknown uri gets this one instance, so a caller that changes its fields changes what
     * every later empty() returns.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, STOPPED, STREAMING, PLAYING, PAUSED }

    /** The file is complete on disk. */
    public boolean downloaded;
    public Status status = Status.NONE;
    public String path = "";
    /** Download progress in percent. */
    public int progress;
    /** Resume position in ms (0 = start). */
    public int playbackPosition;

    /** The shared entry of unknown uris: NONE, not downloaded. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
