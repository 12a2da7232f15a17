/*
 * Robolectric tests for Audio196035. @Before opens the screen and keeps the shared AudioService
 * and the RecyclerView in fields. Tests tap rows or the control bar, then idle so the started
 * intents reach the service before state or views are read. Track info waits on the screen's
 * trackInfoTask before idling. The repeat and shuffle entries are fired through the Toolbar's own
 * menu.
 */
package com.mivorio.dev640835.app669193;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The Audio196035 screen as a user drives it: opened from the launcher with its playback and
 * cache services bound, its rows, control bar, track info and options menu.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio196035Test {

    /**
     * The AudioService object that AudioScreenTestSupport.audioService refers to once open has
     * run.
     */
    private AudioService service;
    private Audio196035 screen;
    private RecyclerView list;

    /**
     * Short name for AudioScreenTestSupport.runStartedServices, which delivers the intents the
     * screen started.
     */
    private static void idle() throws Exception {
        AudioScreenTestSupport.runStartedServices();
    }

    @Before
    public void openFromLauncher() throws Exception {
        screen = AudioScreenTestSupport.open(Audio196035.class, R.string.Audio196035_activity_title);
        service = AudioScreenTestSupport.audioService;
        list = screen.findViewById(R.id.recycler);
    }

    /**
     * Finds the row at an adapter position and returns its title text; this throws a
     * NullPointerException if that position is not laid out.
     */
    private String rowTitle(int position) {
        View row = list.getLayoutManager().findViewByPosition(position);
        return ((TextView) row.findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void listsItsTracks() throws Exception {
        assertEquals(screen.getString(R.string.Audio196035_activity_title), screen.getTitle());
        String[] titles = screen.getResources().getStringArray(R.array.Audio196035_track_titles);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], rowTitle(i));
    }

    @Test
    public void tapPlaysTrackAndControlBarFollowsService() throws Exception {
        // Position 2 is the "E5 tone" row, as the assertion on the current item below expects.
        list.getLayoutManager().findViewByPosition(2).performClick();
        idle();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("E5 tone", service.getCurrentItem().title);
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // The bar's title must equal the service's now-playing text exactly.
        assertEquals(service.getNowPlayingText(), ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        screen.findViewById(R.id.pause).performClick();
        idle();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void trackInfoShowsDialogTwo() throws Exception {
        list.getLayoutManager().findViewByPosition(1).performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Confirms track info is entry 0 before clicking that position.
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), menu.getItemAtPosition(0).toString());
        menu.performItemClick(null, 0, 0);
        // Blocks on the screen's trackInfoTask until it finishes, so the idle that follows can
        // show the dialog.
        screen.trackInfoTask.get();
        idle();

        // Takes the newest dialog, which after the menu click is the info dialog.
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("C5 tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Half a second of 523 Hz", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void optionsMenuSetsRepeatAndShuffle() throws Exception {
        // This screen's repeat and shuffle entries sit on its Toolbar menu, so
        // performIdentifierAction on that menu runs them.
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.repeat_mode_single, 0);
        menu.performIdentifierAction(R.id.shuffle_mode_on, 0);
        // ONE_TRACK comes from the repeat_mode_single entry; shuffle is set independently of
        // repeat.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }
}
