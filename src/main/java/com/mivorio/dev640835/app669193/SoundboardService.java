/*
 * Soundboard version of AudioService. onStartCommand maps its own action strings onto the base
 * class's playback methods, and the subclass sets several of the base class's settings. Asking to
 * play while a sound is already playing seeks back to the start before the base playFromIntent
 * runs. Focus is requested as a transient gain that allows ducking, notifications use high
 * priority with the ongoing flag, the track and play event hooks are empty, and each start returns
 * START_NOT_STICKY.
 */
package com.mivorio.dev640835.app669193;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

public class SoundboardService extends AudioService
{
    @Override
    final void playFromIntent(Intent intent) {
        // Restart the sound from the beginning when it is already playing
        if(this.playbackState == PlaybackState.Playing) {
            // The seek happens only with a player that supports SEEK_TO; otherwise the intent goes
            // to the base class unchanged.
            if(this.player != null && this.player.supportsControl(PlaybackControls.Control.SEEK_TO)) {
                this.player.seekTo(0);
            }
        }
        super.playFromIntent(intent);
    }

    @Override
    final int getPriority() {
        return NotificationCompat.PRIORITY_HIGH;
    }

    @Override
    final int getFlags() {
        return Notification.FLAG_ONGOING_EVENT;
    }

    /**
     * These event hooks have empty bodies, so base-class calls to them do nothing in this service.
     */
    @Override
    protected final void onTrackChanged(String url) {
    }

    @Override
    protected final void onTrackLoaded(String url, long loadTime) {
    }

    @Override
    protected final void onPlayStarted() {
    }

    @Override
    protected final void onPlayPaused() {
    }

    @Override
    protected final void onPlayCompleted() {
    }

    @Override
    protected final void onPlayStopped() {
    }

    @Override
    final void requestFocus() {
        // Asks only when focus is not already held and a helper exists. The state changes only
        // when the request succeeds, so after a refusal the next call asks again.
        if(this.audioFocus != FocusState.Focused && this.audioFocusHelper != null) {
            if(this.audioFocusHelper.requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
                this.audioFocus = FocusState.Focused;
            }
        }
    }

    @Override
    public final String getPlayAction() {
        // The action getters return the same strings that onStartCommand compares against.
        // Changing one means changing both places.
        return "com.mivorio.dev640835.app669193.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev640835.app669193.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev640835.app669193.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev640835.app669193.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev640835.app669193.soundboard.action.REWIND";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder wrapping this service.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an action that matches none of the strings below, does nothing. The
        // URL, PAUSE_IF_PLAYING and PLAY_IF_PAUSED actions have no getter and are only handled
        // here.
        if(intent != null) {
            String action = intent.getAction();
            if("com.mivorio.dev640835.app669193.soundboard.action.PLAY".equals(action)) {
                this.playFromIntent(intent);
            } else if("com.mivorio.dev640835.app669193.soundboard.action.PAUSE".equals(action)) {
                this.pause(true);
            } else if("com.mivorio.dev640835.app669193.soundboard.action.SKIP".equals(action)) {
                this.skip();
            } else if("com.mivorio.dev640835.app669193.soundboard.action.STOP".equals(action)) {
                this.stop();
            } else if("com.mivorio.dev640835.app669193.soundboard.action.REWIND".equals(action)) {
                this.rewind();
            } else if("com.mivorio.dev640835.app669193.soundboard.action.URL".equals(action)) {
                this.playFromUrl(intent);
            } else if("com.mivorio.dev640835.app669193.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                this.pauseIfPlaying();
            } else if("com.mivorio.dev640835.app669193.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                this.playIfPaused(intent);
            }
        }

        // START_NOT_STICKY tells the system not to recreate the service after killing it unless
        // new start intents are pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The state is marked Playing and the notification reads the track title followed by the
        // playing label in parentheses before playback actually begins.
        this.setPlaybackState(PlaybackState.Playing);
        this.setNotificationText(this.getTrackTitle() + " (" + this.getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }
}
