package com.mivorio.dev640835.app669193;

import android.media.MediaPlayer;

/**
 * The player that AudioService drives: one MediaPlayer and what it can do for the loaded source.
 */
class PlaybackControls {

    enum Control { PLAY, PAUSE, STOP, SEEK_TO }

    final MediaPlayer mediaPlayer;

    PlaybackControls(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    boolean supportsControl(Control c) {
        return true;
    }

    void seekTo(int ms) {
        mediaPlayer.seekTo(ms);
    }
}
