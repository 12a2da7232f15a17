/*
 * Opens the screen through the shared support and checks that the rows show the titles from the
 * screen's string array, in order. It then taps the second row and checks the audio service's
 * state, current title and playlist identity.
 */
package com.mivorio.dev640835.app669193;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.mivorio.dev640835.app669193.AudioScreenTestSupport.audioService;
import static com.mivorio.dev640835.app669193.AudioScreenTestSupport.runStartedServices;
import static org.junit.Assert.assertEquals;

/**
 * The Audio196028 screen opened from the launcher: it lists its own playlist and plays a tapped
 * track.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio196028Test {

    @Test
    public void listsItsOwnTracksAndPlaysTappedOne() throws Exception {
        Audio196028 screen = AudioScreenTestSupport.open(Audio196028.class, R.string.Audio196028_activity_title);
        String[] titles = screen.getResources().getStringArray(R.array.Audio196028_track_titles);
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Measuring and laying out at 1000 by 2000 makes the list create its row views, so
        // getChildAt can reach them.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());

        list.getChildAt(1).performClick();
        runStartedServices();
        assertEquals(AudioService.PlaybackState.Playing, audioService.getState());
        assertEquals(titles[1], audioService.getCurrentItem().title);
        // The id begins with the folder name and a slash, as the two asserts together show.
        assertEquals("Audio196028/playlist_669193_640835_196028", audioService.getPlaylist().id);
        assertEquals("Audio196028", audioService.getPlaylist().folder);
    }
}
