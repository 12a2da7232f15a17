/*
 * Holds at most one MediaPlayer at a time, wrapped in PlaybackControls. load releases the old
 * player, builds a new one for the playlist's current item and prepares it asynchronously, and
 * onPrepared starts it. onCompletion, onError, skip and rewind move through the playlist and call
 * load again. Every state change goes through setPlaybackState, which mirrors the state into the
 * playlist and broadcasts it within the app's package. end is the single path back to Stopped: it
 * drops the player, the focus and the foreground notification, and stops the service.
 */
package com.mivorio.dev640835.app669193;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * The playback service: plays a screen's Playlist with MediaPlayer, started with the audio actions
 * and bound through LocalBinder, and broadcasts its state, track and position to the screens.
 * Assets play from the playlist's folder, downloaded tracks from the cache's file, the rest by URL.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Written by requestFocus, end and AudioFocusHelper; requestFocus asks the system only when
     * this is not Focused.
     */
    enum FocusState { NoFocusNoDuck, NoFocusCanDuck, Focused }

    /**
     * Prefix of every action, extra and broadcast name used by this service.
     */
    static final String PREFIX = "com.mivorio.dev640835.app669193.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_SKIP = PREFIX + "audio.action.SKIP";
    static final String ACTION_REWIND = PREFIX + "audio.action.REWIND";
    static final String ACTION_URL = PREFIX + "audio.action.URL";
    static final String ACTION_PAUSE_IF_PLAYING = PREFIX + "audio.action.PAUSE_IF_PLAYING";
    static final String ACTION_PLAY_IF_PAUSED = PREFIX + "audio.action.PLAY_IF_PAUSED";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    /**
     * An int kept across plays: intents without it leave playerType unchanged, and every state
     * broadcast echoes it.
     */
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";

    /** Automatic reloads of a live stream after a player error before ERROR is broadcast. */
    private static final int MAX_RETRIES = 3;
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "playback";

    PlaybackState playbackState = PlaybackState.Stopped;
    PlaybackControls player;
    FocusState audioFocus = FocusState.NoFocusNoDuck;
    AudioFocusHelper audioFocusHelper;
    /**
     * Reloads onError has made for live streams, compared with MAX_RETRIES before each further
     * one.
     */
    public int retryCount;

    private Playlist playlist;
    private AudioCacheService cacheService;
    private int playerType;
    /**
     * When true, load starts a track at the playback position kept in the cache instead of at
     * zero.
     */
    private boolean resumePlayback;
    /**
     * True when the loaded item plays over the network, being neither an asset nor in the cache.
     */
    private boolean streaming;
    /**
     * Whether startForeground has run since the last end; after it, new texts only update the
     * notification.
     */
    private boolean foreground;
    /** Where the loaded player's source is: asset path or uri. */
    private String loadedUri;
    /**
     * elapsedRealtime when preparing began; onPrepared reports the difference as the load time.
     */
    private long loadStarted;
    /**
     * Milliseconds to seek to once prepared. It is zeroed after use, so a later start continues
     * from the player's position.
     */
    private int startPosition;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Only a LocalBinder carries a service reference. Any other binder leaves cacheService
            // null, and every use of it here treats null as no cache.
            if (binder instanceof LocalBinder) {
                cacheService = ((LocalBinder<AudioCacheService>) binder).service.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusHelper = new AudioFocusHelper(this, this);
        // The cache stays bound for this service's whole life and is unbound in onDestroy.
        bindService(new Intent(PREFIX + "AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
        // Notification channels exist only from Android O on. A low-importance channel shows the
        // notification without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // end runs first so the player and focus are released before the cache binding goes.
        end();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    void playFromIntent(Intent intent) {
        // Read before the playlist check, so even an intent that plays nothing updates the player
        // type.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (playlist == null) {
            return;
        }
        // With no TRACK_INDEX extra the current index is played. An invalid index returns without
        // any change.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        if (!playlist.isValidIndex(index)) {
            return;
        }
        // Compares locations, not items. For example, asset "intro.mp3" in folder "ch1" locates to
        // "ch1/intro.mp3"; if loadedUri is that path, tapping the track does not reload it.
        if (player != null && playbackState != PlaybackState.Stopped && locate(playlist.getItem(index)).equals(loadedUri)) {
            // The track is loaded: a paused one resumes, a playing or preparing one goes on
            playlist.setCurrentIndex(index);
            // Only a prepared player that is paused is restarted; a playing or preparing one is
            // left to go on.
            if (playbackState == PlaybackState.Paused && isPrepared()) {
                setPlaybackState(PlaybackState.Playing);
                setNotificationText(playingText());
                startPlayback();
            }
        } else {
            // Any other track, or a stopped or missing player, gets a fresh load.
            playlist.setCurrentIndex(index);
            load();
        }
    }

    int getPriority() {
        return NotificationCompat.PRIORITY_DEFAULT;
    }

    /**
     * OR-ed into every notification that setNotificationText builds.
     */
    int getFlags() {
        return Notification.FLAG_ONGOING_EVENT;
    }

    /**
     * Empty hooks for subclasses. onTrackChanged receives the item's uri, while onTrackLoaded
     * receives the located path and the load time in ms.
     */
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

    /**
     * A refused request leaves audioFocus unchanged, and startPlayback starts the player either
     * way.
     */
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
        // Every bind gets a new LocalBinder holding this instance, through which clients call the
        // service's methods directly.
        return new LocalBinder<>(this);
    }

    /**
     * START only starts or binds the service; a null intent or an unknown action does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playFromIntent(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause(true);
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_SKIP.equals(action)) {
            skip();
        } else if (ACTION_REWIND.equals(action)) {
            rewind();
        } else if (ACTION_URL.equals(action)) {
            playFromUrl(intent);
        } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
            pauseIfPlaying();
        } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
            playIfPaused(intent);
        }
        // START_NOT_STICKY: if the system kills the process, the service is not recreated with a
        // null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The state and notification come first, and the first notification moves the service to
        // the foreground. The load time is reported next, and the player starts last.
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(playingText());
        onTrackLoaded(loadedUri, SystemClock.elapsedRealtime() - loadStarted);
        startPlayback();
    }

    /**
     * The track ended: its kept position goes back to the start, and the playlist's modes choose
     * the next track or the end.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlayCompleted();
        // Reset while getCurrentItem still names the finished track, before the playlist advances.
        savePosition(0);
        // When next returns false, end stops the service and the finished track keeps position 0.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
            load();
        } else {
            end();
        }
    }

    /**
     * A live stream is loaded again up to MAX_RETRIES times; any other error ends playback with
     * ERROR.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AudioItem item = getCurrentItem();
        // With MAX_RETRIES at 3, errors one to three reload the stream (retryCount becomes 1, 2,
        // 3), and the fourth error goes to fail.
        if (item != null && item.type.isLiveStream() && retryCount < MAX_RETRIES) {
            retryCount++;
            load();
        } else {
            fail();
        }
        // Returning true tells MediaPlayer the error is handled, so it does not also call
        // onCompletion.
        return true;
    }

    void setPlaybackState(PlaybackState s) {
        playbackState = s;
        if (playlist != null) {
            // The playlist keeps its own copy of the state, so a screen holding the playlist can
            // read it without the broadcast.
            playlist.playerState = s;
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", s.name());
        intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    /**
     * A pause of the user's own stops a later focus gain from resuming playback.
     */
    void pause(boolean byUser) {
        if (byUser && audioFocusHelper != null) {
            audioFocusHelper.resumeOnGain = false;
        }
        // Only a Playing player that supports pause is paused. In any other state the call at most
        // clears resumeOnGain.
        if (playbackState == PlaybackState.Playing && player != null
                && player.supportsControl(PlaybackControls.Control.PAUSE)) {
            player.mediaPlayer.pause();
            // Kept in the cache so a later resumed play can seek back to it.
            savePosition(getCurrentPosition());
            setPlaybackState(PlaybackState.Paused);
            onPlayPaused();
        }
    }

    void skip() {
        if (playlist != null) {
            // A MANUAL advance; when the playlist has no next track, skipping stops playback.
            if (playlist.next(Playlist.AdvanceReason.MANUAL)) {
                load();
            } else {
                stop();
            }
        }
    }

    /**
     * The previous track, or the start of this one when there is none before it.
     */
    void rewind() {
        if (playlist != null) {
            if (playlist.previous()) {
                load();
            } else {
                // Restarts the current track in place without reloading it; this does nothing if
                // the player has no seek support.
                seekTo(0);
            }
        }
    }

    void stop() {
        // Only a prepared player has a position to keep; otherwise getCurrentPosition gives -1.
        if (isPrepared()) {
            savePosition(getCurrentPosition());
        }
        end();
    }

    void playFromUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // Replaces the current playlist with a one-track playlist expanded from this URL
            // alone.
            playlist = new Playlist.PlaylistExpander(url, url).expand(new String[]{url}, new String[]{url},
                    new String[]{""}, new String[]{"stream"}).build();
            load();
        }
    }

    void pauseIfPlaying() {
        // pause(false) leaves resumeOnGain as it is, so a focus loss followed by a gain can still
        // resume.
        if (isPlaying()) {
            pause(false);
        }
    }

    void playIfPaused(Intent intent) {
        // Only a Paused service resumes; a Stopped one is not started by this call.
        if (isPaused()) {
            playFromIntent(intent);
        }
    }

    /**
     * Shows the ongoing notification with this text, in the foreground from its first showing
     * until playback ends. It opens the screen that owns the playlist.
     */
    void setNotificationText(String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setPriority(getPriority())
                .setOngoing(true);
        // Without an owning activity class, tapping the notification does nothing.
        if (playlist != null && playlist.activityClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.activityClassName);
            // FLAG_IMMUTABLE is available from Android M, and newer Android versions require a
            // mutability flag on every PendingIntent.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)));
        }
        Notification notification = builder.build();
        notification.flags |= getFlags();
        // startForeground runs once per playback; later calls replace the notification under the
        // same id.
        if (foreground) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
        } else {
            startForeground(NOTIFICATION_ID, notification);
            foreground = true;
        }
    }

    String getTrackTitle() {
        AudioItem item = getCurrentItem();
        return item != null ? item.title : "";
    }

    /**
     * Starts the prepared player, at the kept position when the track was loaded to resume.
     */
    void startPlayback() {
        if (player == null) {
            return;
        }
        // isPrepared, getCurrentPosition and getDuration all depend on this flag.
        player.prepared = true;
        requestFocus();
        // For example, startPosition 42000 seeks to 42 s before starting and is then zeroed, so a
        // later resume from pause does not jump back.
        if (startPosition > 0) {
            player.seekTo(startPosition);
            startPosition = 0;
        }
        player.mediaPlayer.start();
        onPlayStarted();
        broadcastPosition(getCurrentPosition());
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist p) {
        playlist = p;
    }

    AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    int getCurrentPosition() {
        // -1 means there is no prepared player.
        return isPrepared() ? player.mediaPlayer.getCurrentPosition() : -1;
    }

    int getDuration() {
        // Live streams report -1 as well, since they have no fixed length.
        return isPrepared() && !player.liveStream ? player.mediaPlayer.getDuration() : -1;
    }

    void seekTo(int ms) {
        if (player != null && player.supportsControl(PlaybackControls.Control.SEEK_TO)) {
            player.seekTo(ms);
            // Broadcasts the requested ms, not the position the player reaches after seeking.
            broadcastPosition(ms);
        }
    }

    String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        if (item == null) {
            return "";
        }
        // Falls back to the uri when the title is empty.
        return item.title.length() > 0 ? item.title : item.uri;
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
        return player != null && player.prepared;
    }

    boolean isStreaming() {
        // streaming keeps its value from the last load, so the player check makes the result false
        // once the player is released.
        return player != null && streaming;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    void setResumePlayback(boolean resume) {
        resumePlayback = resume;
    }

    /**
     * Loads the playlist's current item into a new player and prepares it; onPrepared plays it.
     */
    private void load() {
        AudioItem item = getCurrentItem();
        if (item == null) {
            end();
            return;
        }
        // The old player is released before the new one is built, so two players never exist at
        // once.
        release();
        MediaPlayer mp = new MediaPlayer();
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A partial wake lock keeps the CPU running during playback while the screen is off.
        mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player = new PlaybackControls(mp);
        player.liveStream = item.type.isLiveStream();
        loadedUri = locate(item);
        // Whether the track is cached is decided once per load, so a download that finishes later
        // only counts on the next load.
        boolean cached = cacheService != null && cacheService.isInCache(item.uri);
        streaming = !item.isAsset() && !cached;
        // Resumes only when resumePlayback is set and the cache is bound; otherwise the track
        // starts at 0.
        startPosition = resumePlayback && cacheService != null ? cacheService.getItem(item.uri).playbackPosition : 0;
        onTrackChanged(item.uri);
        // The track-change and text broadcasts go out before preparing, so screens update while
        // the player loads.
        Intent changed = new Intent(PREFIX + "broadcast.TRACK_CHANGED");
        changed.putExtra(EXTRA_CURRENT_ITEM, item);
        changed.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        broadcast(changed);
        Intent text = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        broadcast(text.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(loadedUri);
                // setDataSource(AssetFileDescriptor) exists only from Android N; earlier versions
                // need the descriptor, offset and length, because an asset is a slice of the APK
                // file.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    mp.setDataSource(afd);
                } else {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                // MediaPlayer does not need the descriptor to stay open once setDataSource has
                // returned.
                afd.close();
            } else {
                // A cached track plays from its local file path; anything else plays from its uri.
                mp.setDataSource(cached ? cacheService.getFilePath(item.uri) : item.uri);
            }
            loadStarted = SystemClock.elapsedRealtime();
            // Preparing is broadcast before prepareAsync, and onPrepared or onError follows later.
            setPlaybackState(PlaybackState.Preparing);
            mp.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail();
        }
    }

    /**
     * An asset's path in the assets (through the playlist's folder), else the item's uri.
     */
    private String locate(AudioItem item) {
        // For example, folder "lessons" and uri "a.mp3" give "lessons/a.mp3"; with a null or empty
        // folder the uri is used as it is.
        return item.isAsset() && playlist.folder != null && playlist.folder.length() > 0
                ? playlist.folder + "/" + item.uri : item.uri;
    }

    private String playingText() {
        return getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")";
    }

    /**
     * Keeps the position in the cache for a downloadable item, read back on a resumed play.
     */
    private void savePosition(int ms) {
        AudioItem item = getCurrentItem();
        // Only REMOTE items keep a position in the cache; assets and streams do not.
        if (cacheService != null && item != null && item.isDownloadable()) {
            cacheService.setPlaybackPosition(item.uri, ms);
        }
    }

    private void release() {
        if (player != null) {
            // Frees the native player. player is nulled so that isPrepared and the other checks
            // see no player.
            player.mediaPlayer.release();
            player = null;
        }
    }

    /**
     * Stopped: no player, no focus, no notification.
     */
    private void end() {
        release();
        if (audioFocusHelper != null) {
            audioFocusHelper.abandonAudioFocus();
        }
        audioFocus = FocusState.NoFocusNoDuck;
        // stopForeground(true) also removes the notification.
        stopForeground(true);
        foreground = false;
        // Stopped is broadcast only on a change, so repeated calls to end send no duplicate.
        if (playbackState != PlaybackState.Stopped) {
            setPlaybackState(PlaybackState.Stopped);
            onPlayStopped();
        }
        // stopSelf ends the started service, though it lives on while clients remain bound.
        stopSelf();
    }

    private void fail() {
        AudioItem item = getCurrentItem();
        end();
        Intent error = new Intent(PREFIX + "broadcast.ERROR");
        // Names the track by its title, by its uri when the title is empty, or by an empty string
        // when there is no current item.
        String name = item == null ? "" : item.title.length() > 0 ? item.title : item.uri;
        broadcast(error.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.audio_error, name)));
    }

    private void broadcastPosition(int ms) {
        broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", ms));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Limits delivery to this app's own package and adds CATEGORY_DEFAULT to every broadcast.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
