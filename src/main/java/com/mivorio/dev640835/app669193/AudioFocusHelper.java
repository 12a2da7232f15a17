/*
 * Links the system's focus callbacks to AudioService by writing the service's audioFocus field and
 * player volume directly, and by calling pauseIfPlaying and playIfPaused. The service calls
 * requestAudioFocus before starting playback and abandonAudioFocus when playback ends.
 * resumeOnGain is the only state kept here between a loss and a later gain.
 */
package com.mivorio.dev640835.app669193;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Asks the system for audio focus for AudioService and acts on its changes: a loss pauses the
 * service (a passing loss resumes it when focus comes back), a loss that allows ducking lowers the
 * volume until focus returns.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Volume factor for both channels while ducked; a gain restores 1.
     */
    private static final float DUCK_VOLUME = 0.2f;

    private final AudioManager audioManager;
    private final AudioService service;
    /** Set when a passing loss paused playback; a pause by the user clears it. */
    boolean resumeOnGain;

    AudioFocusHelper(Context context, AudioService service) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.service = service;
    }

    boolean requestAudioFocus(int durationHint) {
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    void abandonAudioFocus() {
        audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            service.audioFocus = AudioService.FocusState.NoFocusCanDuck;
            setVolume(DUCK_VOLUME);
        } else if (focusChange < 0) {
            service.audioFocus = AudioService.FocusState.NoFocusNoDuck;
            // Read before pausing, because pausing changes the state that isPlaying checks. A
            // permanent loss never sets it, so playback then stays paused after a gain.
            resumeOnGain = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT && service.isPlaying();
            service.pauseIfPlaying();
        } else {
            service.audioFocus = AudioService.FocusState.Focused;
            setVolume(1f);
            // Cleared before playing so a second gain cannot resume again. The empty intent makes
            // playFromIntent keep the current player type and track index.
            if (resumeOnGain) {
                resumeOnGain = false;
                service.playIfPaused(new Intent());
            }
        }
    }

    private void setVolume(float volume) {
        // The player is null when nothing is loaded, for example after playback has ended.
        if (service.player != null) {
            service.player.mediaPlayer.setVolume(volume, volume);
        }
    }
}
