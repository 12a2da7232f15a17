package com.mivorio.dev640835.app669193;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * The playback service: plays a screen's Playlist with MediaPlayer, started with the audio actions
 * and bound through LocalBinder, and broadcasts its state, track and position to the screens.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    enum FocusState { NoFocusNoDuck, NoFocusCanDuck, Focused }

    static final String PREFIX = "com.mivorio.dev640835.app669193.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_SKIP = PREFIX + "audio.action.SKIP";
    static final String ACTION_REWIND = PREFIX + "audio.action.REWIND";
    static final String ACTION_URL = PREFIX + "audio.action.URL";
    static final String ACTION_PAUSE_IF_PLAYING = PREFIX + "audio.action.PAUSE_IF_PLAYING";
    static final String ACTION_PLAY_IF_PAUSED = PREFIX + "audio.action.PLAY_IF_PAUSED";

    PlaybackState playbackState = PlaybackState.Stopped;
    PlaybackControls player;
    FocusState audioFocus = FocusState.NoFocusNoDuck;
    AudioFocusHelper audioFocusHelper;
    public int retryCount;

    void playFromIntent(Intent intent) {
    }

    int getPriority() {
        return 0;
    }

    int getFlags() {
        return Notification.FLAG_ONGOING_EVENT;
    }

    protected void onTrackChanged(String url) {
    }

    protected void onTrackLoaded(String url, long loadTime) {
    }

    protected void onPlayStarted() {
    }

    protected void onPlayPaused() {
    }

    protected void onPlayCompleted() {
    }

    protected void onPlayStopped() {
    }

    void requestFocus() {
        if (audioFocus != FocusState.Focused && audioFocusHelper != null
                && audioFocusHelper.requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            audioFocus = FocusState.Focused;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getSkipAction() {
        return ACTION_SKIP;
    }

    public String getRewindAction() {
        return ACTION_REWIND;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return true;
    }

    void setPlaybackState(PlaybackState s) {
        playbackState = s;
    }

    void pause(boolean byUser) {
    }

    void skip() {
    }

    void rewind() {
    }

    void stop() {
    }

    void playFromUrl(Intent intent) {
    }

    void pauseIfPlaying() {
    }

    void playIfPaused(Intent intent) {
    }

    void setNotificationText(String text) {
    }

    String getTrackTitle() {
        return "";
    }

    void startPlayback() {
    }

    Playlist getPlaylist() {
        return null;
    }

    void setPlaylist(Playlist p) {
    }

    AudioItem getCurrentItem() {
        return null;
    }

    int getCurrentPosition() {
        return -1;
    }

    int getDuration() {
        return -1;
    }

    void seekTo(int ms) {
    }

    String getNowPlayingText() {
        return "";
    }

    PlaybackState getState() {
        return playbackState;
    }

    boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    boolean isPrepared() {
        return false;
    }

    boolean isStreaming() {
        return false;
    }

    Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
    }

    Playlist.ShuffleMode getShuffleMode() {
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    void setResumePlayback(boolean resume) {
    }
}
