/*
 * Robolectric tests for Audio196032. @Before opens the screen from the launcher and keeps its
 * RecyclerView, and each test clicks views or menu items, then checks the shared audioService or
 * the views on screen. Clicks that reach the service as started intents take effect only after
 * runStartedServices. The options-menu test reads the service right after clickMenuItem, with no
 * such step. Rows are taken with getChildAt, which matches adapter positions because
 * listsItsTracks shows every track has a laid-out child in order.
 */
package com.mivorio.dev640835.app669193;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.mivorio.dev640835.app669193.AudioScreenTestSupport.audioService;
import static com.mivorio.dev640835.app669193.AudioScreenTestSupport.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio196032 as a user drives it: opened from the launcher, it lists its tracks, plays a tapped
 * one with the control bar following the service, shows a track's info and sets the play modes
 * from its options menu.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio196032Test {

    /**
     * Set fresh by openFromLauncher before every test, together with list.
     */
    private Audio196032 screen;
    private RecyclerView list;

    @Before
    public void openFromLauncher() throws Exception {
        screen = AudioScreenTestSupport.open(Audio196032.class, R.string.Audio196032_activity_title);
        list = screen.findViewById(R.id.recycler);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Gives View.VISIBLE, INVISIBLE or GONE for a view on the screen; the control bar swaps play
     * and pause by making one of them GONE.
     */
    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    @Test
    public void listsItsTracks() {
        assertEquals(screen.getString(R.string.Audio196032_activity_title), screen.getTitle());
        String[] titles = screen.getResources().getStringArray(R.array.Audio196032_track_titles);
        // Counts laid-out children, not adapter items, so this also proves that every track's row
        // is on screen.
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], text(list.getChildAt(i), R.id.row_title));
    }

    @Test
    public void tappedTrackPlaysAndControlBarFollowsTheService() throws Exception {
        // Child 1 is the "C5 tone" row; the click becomes a service intent that runStartedServices
        // then delivers.
        list.getChildAt(1).performClick();
        runStartedServices();
        assertTrue(audioService.isPlaying());
        assertEquals("C5 tone", audioService.getCurrentItem().title);
        // While the service is playing, pause is shown and play is GONE; the pair flips after the
        // pause click below.
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
        // Uses contains because the bar's text may hold more than the bare title.
        assertTrue(text(screen.getWindow().getDecorView(), R.id.track_title).contains("C5 tone"));

        screen.findViewById(R.id.pause).performClick();
        runStartedServices();
        assertTrue(audioService.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
    }

    @Test
    public void trackInfoShowsDialog2ForTheTrack() throws Exception {
        // A long click opens the row's context menu as an AlertDialog list, which getLatestDialog
        // picks up.
        list.getChildAt(2).performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getItemAtPosition(i).toString().equals(screen.getString(R.string.audio_context_menu_track_info)))
                menu.performItemClick(null, i, i);
        }
        runStartedServices();

        // Dialog 2 is the activity's managed track-info dialog; it is only there after the chosen
        // entry and the started services have run.
        Dialog info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("E5 tone", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Half a second of 659 Hz", text(info.getWindow().getDecorView(), R.id.description_text));
    }

    @Test
    public void optionsMenuSetsRepeatAndShuffleModes() {
        // clickMenuItem calls the activity's option handling directly, and the modes are read from
        // the service at once.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());

        // Choosing OFF after ALL_TRACKS shows that a later repeat entry replaces the earlier one.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audioService.getRepeatMode());
    }
}
