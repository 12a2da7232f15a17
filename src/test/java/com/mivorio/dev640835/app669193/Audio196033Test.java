/*
 * Robolectric tests for Audio196033, opened from the launcher before each test. Row taps and
 * control-bar clicks go to the shared audioService and need runStartedServices before the state is
 * read. The track-info test keys fake tags to one asset's start offset, so only that file reports
 * them. It also shows that a tag with no value hides its row in the dialog. Options-menu entries
 * set the service's repeat and shuffle modes directly.
 */
package com.mivorio.dev640835.app669193;

import android.app.AlertDialog;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static com.mivorio.dev640835.app669193.AudioScreenTestSupport.audioService;
import static com.mivorio.dev640835.app669193.AudioScreenTestSupport.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Audio196033 screen as a user drives it: opened from the launcher with its playback and
 * cache services bound, its rows, control bar, track info and options menu.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio196033Test {

    /**
     * Reopened by openFromLauncher for every test.
     */
    private Audio196033 screen;

    @Before
    public void openFromLauncher() throws Exception {
        screen = AudioScreenTestSupport.open(Audio196033.class, R.string.Audio196033_activity_title);
    }

    /**
     * Looks the row up by adapter position through the layout manager; the result is null for a
     * position that is not laid out.
     */
    private View row(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return list.getLayoutManager().findViewByPosition(index);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void listsItsTracks() {
        String[] titles = screen.getResources().getStringArray(R.array.Audio196033_track_titles);
        // The adapter count proves no track is missing. The loop below proves each row shows its
        // title in the array's order.
        assertEquals(titles.length,
                ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], text(row(i), R.id.row_title));
    }

    @Test
    public void tappingATrackPlaysItAndTheControlBarFollows() throws Exception {
        row(0).performClick();
        runStartedServices();
        assertEquals(AudioService.PlaybackState.Playing, audioService.getState());
        assertEquals("A4 tone", audioService.getCurrentItem().title);
        // The bar shows the service's own now-playing text, so the test compares with that text
        // rather than a fixed string.
        assertEquals(audioService.getNowPlayingText(),
                text(screen.getWindow().getDecorView(), R.id.track_title));
        // Only play is checked here; the GONE play button is enough to show the bar switched to
        // the playing state.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        runStartedServices();
        assertEquals(AudioService.PlaybackState.Paused, audioService.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void trackInfoShowsTheTagsOfTheFileInDialog2() throws Exception {
        // The asset's descriptor is known to the retriever by its offset in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The asset is opened only to learn its start offset and is closed at once, because the
        // key needs nothing but that number.
        AssetFileDescriptor tone = screen.getAssets().openFd("Audio196033/tone_c5.wav");
        tone.close();
        // Builds the same "asset@" plus offset string the transform will produce when the screen
        // hands tone_c5.wav's descriptor to the retriever.
        DataSource asset = DataSource.toDataSource("asset@" + tone.getStartOffset());
        // Artist and album are registered for this file only; other tracks would map to other
        // offsets and get no tags.
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ALBUM, "Test Tones");

        row(1).performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Confirms track info is the first entry, which makes clicking position 0 below pick it.
        assertEquals(screen.getString(R.string.audio_context_menu_track_info),
                menu.getItemAtPosition(0).toString());
        menu.performItemClick(null, 0, 0);
        // Here only the main looper is idled; that is enough for the info dialog to appear.
        ShadowLooper.idleMainLooper();

        // The dialog's fields are looked up under its scrollview.
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("C5 tone", text(info, R.id.title_text));
        assertEquals("Tone Maker", text(info, R.id.artist_text));
        assertEquals("Test Tones", text(info, R.id.album_text));
        // No year tag was registered, so the year row is GONE rather than shown empty.
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
        assertEquals("Half a second of 523 Hz", text(info, R.id.description_text));
    }

    @Test
    public void repeatAndShuffleEntriesSetTheModes() {
        // Both entries act on the service straight away, so the modes can be asserted without
        // running any intents.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);

        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());
    }
}
