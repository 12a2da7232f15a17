/*
 * Robolectric tests that open Audio196031 through AudioScreenTestSupport.open, drive its
 * RecyclerView rows as a user would, and check the shared audioService that runStartedServices
 * feeds. A tap only sends an intent to the service, so each test calls runStartedServices before
 * reading the service state. The track-info test first registers a fake artist tag with
 * ShadowMediaMetadataRetriever. It then long-clicks a row, picks the track-info entry from the
 * AlertDialog list and reads the fields of the dialog the activity keeps under id 2.
 */
package com.mivorio.dev640835.app669193;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static com.mivorio.dev640835.app669193.AudioScreenTestSupport.audioService;
import static com.mivorio.dev640835.app669193.AudioScreenTestSupport.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Audio196031 screen as a user drives it: opened from the launcher, it lists and plays its own
 * tracks and shows a track's tags in its info dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio196031Test {

    /**
     * Asks the layout manager for the view laid out at index; that is null for a position not on
     * screen, so the indices used here must be laid out once open returns.
     */
    private static View row(Audio196031 screen, int index) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(index);
    }

    /**
     * Reads a view's text as a String; a ClassCastException follows if id names a view that is not
     * a TextView.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void opensFromLauncherListsItsTracksAndPlaysATappedOne() throws Exception {
        Audio196031 screen = AudioScreenTestSupport.open(Audio196031.class, R.string.Audio196031_activity_title);
        String[] titles = screen.getResources().getStringArray(R.array.Audio196031_track_titles);
        assertEquals(titles.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(titles[2], text(row(screen, 2), R.id.row_title));

        // The click only starts an intent to the service; the state assertions below hold only
        // after runStartedServices has delivered it.
        row(screen, 1).performClick();
        runStartedServices();
        assertEquals(AudioService.PlaybackState.Playing, audioService.getState());
        assertEquals(titles[1], audioService.getCurrentItem().title);
        // The id proves the service took the playlist this screen built from its own assets, not
        // one left from another screen.
        assertEquals("Audio196031/playlist_669193_640835_196031", audioService.getPlaylist().id);
    }

    @Test
    public void trackInfoShowsTheTagsInDialog2() throws Exception {
        // Every descriptor maps to the same key "asset", so the artist tag registered next is
        // found for whichever track the retriever opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_ARTIST, "Tone band");
        Audio196031 screen = AudioScreenTestSupport.open(Audio196031.class, R.string.Audio196031_activity_title);
        row(screen, 2).performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Scans the menu for the track-info label rather than trusting a position;
        // performItemClick gets a null view and the position as both position and id.
        for (int i = 0; i < menu.getCount(); i++)
            if (screen.getString(R.string.audio_context_menu_track_info).equals(String.valueOf(menu.getItemAtPosition(i))))
                menu.performItemClick(null, i, i);
        runStartedServices();

        // getDialogById returns the activity's managed dialog with id 2, which exists only once
        // the menu click and the started services have run.
        Dialog info = shadowOf(screen).getDialogById(2);
        View shown = info.getWindow().getDecorView();
        assertTrue(info.isShowing());
        assertEquals("E5 tone", text(shown, R.id.title_text));
        assertEquals("Tone band", text(shown, R.id.artist_text));
        assertEquals("Half a second of 659 Hz", text(shown, R.id.description_text));
    }
}
