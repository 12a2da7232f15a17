/*
 * Wraps one MediaPlayer with two flags that the caller sets, liveStream and prepared, and allows
 * each control only when the flags permit it; seekTo is dropped rather than passed on when seeking
 * is not allowed.
 */
package com.mivorio.dev640835.app669193;

import android.media.MediaPlayer;

/**
 * The player that AudioService drives: one MediaPlayer and what it can do for the loaded source.
 * A live stream has no position to seek to, and nothing can be done before it is prepared.
 */
class PlaybackControls {

    enum Control { PLAY, PAUSE, STOP, SEEK_TO }

    final MediaPlayer mediaPlayer;
    boolean liveStream;
    boolean prepared;

    PlaybackControls(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    boolean supportsControl(Control c) {
        // STOP is always allowed, PLAY and PAUSE need a prepared player, and SEEK_TO also needs a
        // source that is not live.
        switch (c) {
            case STOP:
                return true;
            case SEEK_TO:
                return prepared && !liveStream;
            default:
                return prepared;
        }
    }

    void seekTo(int ms) {
        if (supportsControl(Control.SEEK_TO)) {
            mediaPlayer.seekTo(ms);
        }
    }
}
