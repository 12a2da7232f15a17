/*
 * Robolectric tests for Audio196043. @Before opens the screen and keeps the shared service and the
 * RecyclerView. The first test checks the rows against the title array and plays a tapped track
 * from this screen's playlist. The second gives every asset the same genre tag. It opens track
 * info for row 0, waits on trackInfoTask and reads managed dialog 2. On this screen the dialog's
 * year row shows the genre, and the description holds the file name.
 */
package com.mivorio.dev640835.app669193;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Audio196043 screen as a user drives it: opened from the launcher with its playback and
 * cache services bound, it lists and plays its own tracks and shows a track's genre.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio196043Test {

    private AudioService service;
    private Audio196043 screen;
    private RecyclerView list;

    private static void idle() throws Exception {
        AudioScreenTestSupport.runStartedServices();
    }

    @Before
    public void openFromLauncher() throws Exception {
        screen = AudioScreenTestSupport.open(Audio196043.class, R.string.Audio196043_activity_title);
        service = AudioScreenTestSupport.audioService;
        list = screen.findViewById(R.id.recycler);
    }

    /**
     * Returns the dialog's view with that id as a TextView; the type is inferred from the return
     * type, so a view of another type fails with a ClassCastException.
     */
    private TextView text(Dialog dialog, int id) {
        return dialog.findViewById(id);
    }

    @Test
    public void listsItsTracksAndPlaysATappedOne() throws Exception {
        assertEquals(screen.getString(R.string.Audio196043_activity_title), screen.getTitle());
        String[] titles = screen.getResources().getStringArray(R.array.Audio196043_track_titles);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], ((TextView) list.getLayoutManager().findViewByPosition(i)
                    .findViewById(R.id.row_title)).getText().toString());

        // Playback needs idle after the click, because the tap reaches the service as a started
        // intent.
        list.getLayoutManager().findViewByPosition(1).performClick();
        idle();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(titles[1], service.getCurrentItem().title);
        assertEquals("Audio196043/playlist_669193_640835_196043", service.getPlaylist().id);
    }

    @Test
    public void trackInfoShowsGenreInDialogTwo() throws Exception {
        // Every descriptor maps to the single key "asset", so whichever track is opened gets the
        // genre tag.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_GENRE, "Chiptune");
        list.getLayoutManager().findViewByPosition(0).performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks entry 0 without checking its label; the other screens' tests show track info is
        // first.
        menu.performItemClick(null, 0, 0);
        // Waits for the screen's info task to finish before idling, so the dialog exists when it
        // is looked up.
        screen.trackInfoTask.get();
        idle();

        Dialog info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("A4 tone", text(info, R.id.title_text).getText().toString());
        // The year row's heading carries the genre label here, and year_text below holds the genre
        // value.
        assertEquals(screen.getString(R.string.track_info_genre), text(info, R.id.year_heading).getText().toString());
        assertEquals("Chiptune", text(info, R.id.year_text).getText().toString());
        // The description is the track's file name, not a spoken description.
        assertEquals("tone_a4.wav", text(info, R.id.description_text).getText().toString());
    }
}
