/*
 * Drives AudioService and its subclass SoundboardService directly, without a screen. setUp
 * registers each asset tone's MediaInfo, builds the three-track playlist from the Audio196029
 * arrays and binds a service through its LocalBinder. Tests send actions with send, which calls
 * onStartCommand and idles the main looper so that posted player callbacks and broadcasts have
 * happened. They then read the outcome from the broadcasts the shadow application collected and
 * from the service's getters.
 */
package com.mivorio.dev640835.app669193;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/**
 * Playback through AudioService's and SoundboardService's intents and binder, with Robolectric's
 * MediaPlayer playing the Audio196029 tones (half a second each).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.mivorio.dev640835.app669193.";

    private final Application app = RuntimeEnvironment.getApplication();
    private Playlist playlist;
    private AudioService service;

    @Before
    public void setUp() throws IOException {
        // The info is keyed by the DataSource built from each asset's file descriptor, so a shadow
        // player given that same asset descriptor finds its duration.
        for (String file : app.getResources().getStringArray(R.array.Audio196029_track_files)) {
            try (AssetFileDescriptor afd = app.getAssets().openFd("Audio196029/" + file)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(500, 0));
            }
        }
        playlist = list("asset", R.array.Audio196029_track_files);
        service = bind(AudioService.class);
    }

    private Playlist list(String type, int filesRes) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // The path sets the folder that the items' relative file names are resolved under.
        expander.path = "Audio196029/playlist_669193_640835_196029";
        return expander.addTracks(app, filesRes, R.array.Audio196029_track_titles,
                R.array.Audio196029_track_descriptions, R.array.Audio196029_track_types).build();
    }

    @SuppressWarnings("unchecked")
    private <T extends AudioService> T bind(Class<T> type) {
        // The instance is taken from the LocalBinder that onBind returns, and the playlist is set
        // on it before any action is sent.
        T bound = ((LocalBinder<T>) Robolectric.buildService(type).create().get()
                .onBind(new Intent(P + "audio.action.START"))).service.get();
        bound.setPlaylist(playlist);
        return bound;
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, service.getClass());
        // A negative index sends no TRACK_INDEX extra, as pause and skip are sent here.
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        idleMainLooper();
    }

    /**
     * Broadcasts accumulate over the whole test, so an index into this list counts from the test's
     * first send.
     */
    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((P + "broadcast." + action).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /**
     * Joins each STATE_CHANGED broadcast's STATE extra in send order. For example, playing from
     * stopped gives "Preparing Playing".
     */
    private String states() {
        StringBuilder states = new StringBuilder();
        for (Intent intent : sent("STATE_CHANGED")) {
            states.append(intent.getStringExtra(P + "extra.STATE")).append(' ');
        }
        return states.toString().trim();
    }

    @Test
    public void playingAnIndexBroadcastsPreparingThenPlayingWithThatItem() {
        send(service.getPlayAction(), 1);

        assertEquals("Preparing Playing", states());
        // Index 1 is the second state broadcast, the Playing one, and it carries the item now
        // playing.
        Intent playing = sent("STATE_CHANGED").get(1);
        assertTrue(playlist.getItem(1).isSameTrack(playing.getParcelableExtra(P + "extra.CURRENT_ITEM")));
        assertTrue(playing.hasCategory(Intent.CATEGORY_DEFAULT));
        assertEquals(500, service.getDuration());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("C5 tone (Playing)", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void pauseThenPlayResumesWhereItPaused() {
        send(service.getPlayAction(), 0);
        // Moves the clock 200 ms so that the shadow player's position has advanced before the
        // pause.
        idleMainLooper(200, TimeUnit.MILLISECONDS);
        send(service.getPauseAction(), -1);
        int paused = service.getCurrentPosition();
        send(service.getPlayAction(), 0);

        // Resuming after a pause goes straight to Playing, with no second Preparing.
        assertEquals("Preparing Playing Paused Playing", states());
        assertTrue(paused >= 200);
        // The position did not move between the pause and the resume.
        assertEquals(paused, service.getCurrentPosition());
    }

    @Test
    public void nextAtTheLastTrackWrapsWithRepeatAllAndStopsWithRepeatOff() {
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        // From the last index, 2, a skip under ALL_TRACKS wraps to 0 and keeps playing. Under OFF
        // the same skip stops the service, which then reports position -1 and leaves the
        // foreground.
        send(service.getSkipAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 2);
        send(service.getSkipAction(), -1);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void completionPlaysTheNextTrack() {
        send(service.getPlayAction(), 0);
        // 600 ms outlasts the first tone, so its completion advances the playlist to index 1,
        // which is prepared and played in turn.
        idleMainLooper(600, TimeUnit.MILLISECONDS);

        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals("Preparing Playing Preparing Playing", states());
    }

    @Test
    public void seekMovesThePosition() {
        send(service.getPlayAction(), 0);
        // seekTo is called directly rather than by intent. The idle delivers the POSITION_CHANGED
        // broadcasts, the last of which carries the target position.
        service.seekTo(300);
        idleMainLooper();

        assertEquals(300, service.getCurrentPosition());
        List<Intent> positions = sent("POSITION_CHANGED");
        assertEquals(300, positions.get(positions.size() - 1).getIntExtra(P + "extra.SEEK_POSITION", -1));
    }

    @Test
    public void anUnreadableSourceBroadcastsError() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio196029/missing", "");
        // This asset doesn't exist, so opening it fails. The error message is built from the
        // item's title, "Missing".
        service.setPlaylist(expander.expand(new String[]{"missing.wav"}, new String[]{"Missing"},
                new String[]{""}, new String[]{"asset"}).build());
        send(service.getPlayAction(), 0);

        assertEquals("Unable to play Missing", sent("ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void aLiveStreamIsRetriedBeforeError() {
        String url = "http://localhost/live";
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(-1, 0);
        // The stream has duration -1 and an error scheduled 100 ms into playback. Because every
        // retry hits the same error, within one second the retries run out at three and only then
        // is ERROR sent.
        info.scheduleErrorAtOffset(100, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
        service.onStartCommand(new Intent(P + "audio.action.URL", android.net.Uri.parse(url)), 0, 1);
        idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals(3, service.retryCount);
        assertEquals(1, sent("ERROR").size());
        assertTrue(service.isStopped());
    }

    @Test
    public void aDownloadedTrackPlaysFromTheCacheAtItsKeptPosition() {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Binds to AudioCacheService by component now return this cache's binder, so the service
        // bound below connects to it.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
        String url = "http://localhost/episode.mp3", path = "/cache/episode.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
        cache.setItemDownloaded(url, true);
        cache.setItemPath(url, path);
        cache.setPlaybackPosition(url, 1500);
        // The service is rebound after the cache mapping exists, and the idle lets that cache
        // connection complete before the playlist is set.
        service = bind(AudioService.class);
        idleMainLooper();
        service.setPlaylist(new Playlist.PlaylistExpander("podcast", "").expand(new String[]{url},
                new String[]{"Episode"}, new String[]{""}, new String[]{"remote"}).build());
        // With resume on, the downloaded item plays from its local path, not as a stream, starting
        // at the 1500 ms kept in the cache.
        service.setResumePlayback(true);
        send(service.getPlayAction(), 0);

        assertTrue(service.isPlaying() && !service.isStreaming());
        assertEquals(1500, service.getCurrentPosition());
        idleMainLooper(500, TimeUnit.MILLISECONDS);
        send(service.getPauseAction(), -1);
        // Half a second of playback after the kept position, then a pause, writes 1500 + 500 =
        // 2000 back into the cache item.
        assertEquals(2000, cache.getItem(url).playbackPosition);
    }

    @Test
    public void soundboardPlayWhilePlayingStartsTheClipAgain() {
        service = bind(SoundboardService.class);
        send(P + "soundboard.action.PLAY", 0);
        idleMainLooper(200, TimeUnit.MILLISECONDS);
        // A second PLAY of the same clip 200 ms in rewinds it to 0 without broadcasting another
        // Preparing or Playing.
        send(P + "soundboard.action.PLAY", 0);

        assertEquals(0, service.getCurrentPosition());
        assertEquals("Preparing Playing", states());
    }
}
