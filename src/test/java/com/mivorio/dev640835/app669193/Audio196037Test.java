/*
 * Robolectric tests for Audio196037, opened from the launcher before each test. The first test
 * checks that the rows come from this screen's own title array. It then plays a tapped track and
 * checks the service took this screen's playlist. The second test registers a year tag for one
 * asset, keyed by its start offset. It picks track info from a row's context menu and reads
 * managed dialog 2 once runStartedServices has run.
 */
package com.mivorio.dev640835.app669193;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static com.mivorio.dev640835.app669193.AudioScreenTestSupport.audioService;
import static com.mivorio.dev640835.app669193.AudioScreenTestSupport.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Audio196037 screen as a user drives it: opened from the launcher, it lists and plays its own
 * tracks and shows a track's tags in its info dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio196037Test {

    /**
     * Reopened by openFromLauncher for every test.
     */
    private Audio196037 screen;

    @Before
    public void openFromLauncher() throws Exception {
        screen = AudioScreenTestSupport.open(Audio196037.class, R.string.Audio196037_activity_title);
    }

    /**
     * Row view at an adapter position, or null if that position is not laid out.
     */
    private View row(int index) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(index);
    }

    /**
     * Reads a TextView's text as a String.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void listsItsOwnTracksAndPlaysATappedOne() throws Exception {
        String[] titles = screen.getResources().getStringArray(R.array.Audio196037_track_titles);
        assertEquals(titles.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // Rows 0 and 2 are checked by title; row 1 is the "A#4 tone" played below.
        assertEquals("F4 tone", text(row(0), R.id.row_title));
        assertEquals("D#5 tone", text(row(2), R.id.row_title));

        row(1).performClick();
        runStartedServices();
        assertEquals(AudioService.PlaybackState.Playing, audioService.getState());
        assertEquals("A#4 tone", audioService.getCurrentItem().title);
        // The playlist id shows the service took this screen's list rather than another screen's.
        assertEquals("Audio196037/playlist_669193_640835_196037", audioService.getPlaylist().id);
    }

    @Test
    public void trackInfoShowsTheFileTagsInDialog2() throws Exception {
        // The asset's descriptor is known to the retriever by its offset in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Opened only to learn where tone_ds5.wav starts inside the package; the descriptor is
        // closed at once.
        AssetFileDescriptor tone = screen.getAssets().openFd("Audio196037/tone_ds5.wav");
        tone.close();
        // The key matches what the transform will build for this asset's descriptor, so only
        // tone_ds5.wav reports the year.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + tone.getStartOffset()),
                METADATA_KEY_YEAR, "1937");

        row(2).performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Finds the track-info entry by its label, whatever its position in the menu.
        for (int i = 0; i < menu.getCount(); i++)
            if (screen.getString(R.string.audio_context_menu_track_info).equals(String.valueOf(menu.getItemAtPosition(i))))
                menu.performItemClick(null, i, i);
        runStartedServices();

        // The info dialog is the activity's managed dialog 2, present after the started services
        // run.
        Dialog info = shadowOf(screen).getDialogById(2);
        View shown = info.getWindow().getDecorView();
        assertTrue(info.isShowing());
        assertEquals("D#5 tone", text(shown, R.id.title_text));
        // The year shown is the registered tag's text, unchanged.
        assertEquals("1937", text(shown, R.id.year_text));
        assertEquals("Half a second of 622 Hz", text(shown, R.id.description_text));
    }
}
