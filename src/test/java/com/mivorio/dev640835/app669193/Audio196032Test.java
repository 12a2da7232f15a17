package com.mivorio.dev640835.app669193;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio196032 as a user drives it: opened from the launcher, with its tracks, the control bar,
 * Track info and the play modes of its options menu.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio196032Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioService audio = Robolectric.buildService(AudioService.class).create().get();

    /** Opens the screen from the launcher, with bindService reaching the real services. */
    private Audio196032 open() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        connect(new Intent("com.mivorio.dev640835.app669193.audio.action.START", null, app, AudioService.class),
                audio.onBind(null));
        IBinder cache = Robolectric.buildService(AudioCacheService.class).create().get().onBind(null);
        connect(new Intent("com.mivorio.dev640835.app669193.AudioCache.action.START", null, app, AudioCacheService.class), cache);
        connect(new Intent(app, AudioCacheService.class), cache);
        Intent intent = LauncherActivityTest.tap(R.string.Audio196032_activity_title);
        assertEquals(Audio196032.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Audio196032.class, intent).setup().get();
    }

    private void connect(Intent intent, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    /** Hands the intents the screen started to AudioService, as Android does. */
    private void runService() {
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(AudioService.class.getName()))
                audio.onStartCommand(started, 0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Audio196032 screen, int id) {
        return text(screen.findViewById(android.R.id.content), id);
    }

    @Test
    public void opensFromLauncherAndListsItsTracks() {
        Audio196032 screen = open();

        RecyclerView list = screen.findViewById(R.id.recycler);
        String[] titles = screen.getResources().getStringArray(R.array.Audio196032_track_titles);
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], text(list.getChildAt(i), R.id.row_title));
    }

    @Test
    public void tappedTrackPlaysAndControlBarFollowsTheService() {
        Audio196032 screen = open();

        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        runService();
        assertTrue(audio.isPlaying());
        assertEquals("C5 tone", audio.getCurrentItem().title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertTrue(text(screen, R.id.track_title).contains("C5 tone"));

        screen.findViewById(R.id.pause).performClick();
        runService();
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void trackInfoShowsDialog2ForTheTrack() throws Exception {
        Audio196032 screen = open();

        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(2).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (menu.getListView().getItemAtPosition(i).toString().equals(screen.getString(R.string.audio_context_menu_track_info)))
                menu.getListView().performItemClick(null, i, i);
        }
        screen.infoTask.get();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("E5 tone", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Half a second of 659 Hz", text(info.getWindow().getDecorView(), R.id.description_text));
    }

    @Test
    public void optionsMenuSetsRepeatAndShuffleModes() {
        Audio196032 screen = open();

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
    }
}
