package com.mivorio.dev640835.app669193;

import android.app.Application;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio196033 as a user drives it: opened from the launcher, its rows, control bar, track info
 * and options menu, bound to the real playback and cache services.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio196033Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audio;
    private Intent opened;
    private Audio196033 screen;

    @Before
    public void open() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        audio = Robolectric.setupService(AudioService.class);
        ShadowApplication shadow = shadowOf(app);
        shadow.setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev640835.app669193.audio.action.START", null, app,
                        AudioService.class),
                new ComponentName(app, AudioService.class), audio.onBind(null));
        AudioCacheService cache = Robolectric.setupService(AudioCacheService.class);
        shadow.setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        opened = LauncherActivityTest.tap(R.string.Audio196033_activity_title);
        screen = Robolectric.buildActivity(Audio196033.class, opened).setup().get();
        idle();
        shadow.clearStartedServices();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return list.getLayoutManager().findViewByPosition(index);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Hands the intents the screen started to the playback service, as the system would. */
    private void deliver() {
        for (Intent sent; (sent = shadowOf(app).getNextStartedService()) != null; )
            audio.onStartCommand(sent, 0, 1);
        idle();
    }

    @Test
    public void listsItsTracks() {
        assertEquals(Audio196033.class.getName(), opened.getComponent().getClassName());
        String[] titles = app.getResources().getStringArray(R.array.Audio196033_track_titles);
        assertEquals(titles.length,
                ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], text(row(i), R.id.row_title));
    }

    @Test
    public void tappingATrackPlaysItAndTheControlBarFollows() throws Exception {
        AssetFileDescriptor tone = app.getAssets().openFd("Audio196033/tone_a4.wav");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tone), new MediaInfo(500, 0));
        tone.close();

        row(0).performClick();
        deliver();
        assertTrue(audio.isPlaying());
        assertEquals("A4 tone", audio.getCurrentItem().title);
        assertEquals(audio.getNowPlayingText(),
                text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        deliver();
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void trackInfoShowsTheFileTags() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor tone = app.getAssets().openFd("Audio196033/tone_c5.wav");
        tone.close();
        DataSource asset = DataSource.toDataSource("asset@" + tone.getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ALBUM, "Test Tones");

        row(1).performLongClick();
        idle();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        menu.performItemClick(null, 0, 0);
        idle();

        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("C5 tone", text(info, R.id.title_text));
        assertEquals("Tone Maker", text(info, R.id.artist_text));
        assertEquals("Test Tones", text(info, R.id.album_text));
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
    }

    @Test
    public void repeatAndShuffleEntriesSetTheModes() {
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);

        assertSame(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertSame(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
    }
}
