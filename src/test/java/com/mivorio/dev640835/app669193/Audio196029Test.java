/*
 * Drives the Audio196029 screen through the shared test support. Small helpers lay out the list,
 * tap views, pick long-press menu entries and hand in playlists, each ending with
 * runStartedServices before the asserts run. The remote tests also start a local HTTP server. Its
 * address is kept in fields that the playlist builder and the cleanup method share, so
 * openOnRemoteTrack must run before remotePlaylist.
 */
package com.mivorio.dev640835.app669193;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import static com.mivorio.dev640835.app669193.AudioScreenTestSupport.P;
import static com.mivorio.dev640835.app669193.AudioScreenTestSupport.audioService;
import static com.mivorio.dev640835.app669193.AudioScreenTestSupport.cacheService;
import static com.mivorio.dev640835.app669193.AudioScreenTestSupport.playedSources;
import static com.mivorio.dev640835.app669193.AudioScreenTestSupport.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Audio196029 screen as a user drives it: its list, its control bar, its menus and offline
 * play of a downloaded track.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio196029Test {

    private static Audio196029 open() throws Exception {
        return AudioScreenTestSupport.open(Audio196029.class, R.string.Audio196029_activity_title);
    }

    private static View row(Audio196029 screen, int index) {
        // Laid out again on every call so the rows reflect the latest adapter data; index counts
        // the laid-out children.
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.getChildAt(index);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void tap(Audio196029 screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        // Each helper ends with runStartedServices, so the asserts that follow see what the tap
        // set off.
        runStartedServices();
    }

    /** Long-presses the row and picks the context menu entry of that title. */
    private static void pick(Audio196029 screen, int index, String entry) throws Exception {
        row(screen, index).performLongClick();
        // Idling the main looper lets the long press show its context menu dialog before the
        // dialog is fetched.
        ShadowLooper.idleMainLooper();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Every entry whose text equals the title is clicked, and none is clicked when no entry
        // matches.
        for (int i = 0; i < entries.getCount(); i++) {
            if (entry.equals(String.valueOf(entries.getItemAtPosition(i))))
                entries.performItemClick(null, i, i);
        }
        runStartedServices();
    }

    /** Hands the screen a playlist as its manager does when it has loaded one. */
    private static void load(Audio196029 screen, Playlist playlist) throws Exception {
        // The playlist is set before the broadcast, so it is already in place when the screen
        // receives the loaded notice.
        Audio196029_PlaylistManager.setPlaylist(playlist);
        screen.sendBroadcast(new Intent(P + "Audio196029.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        runStartedServices();
    }

    @Test
    public void listsTracksAndPlaysTappedOne() throws Exception {
        Audio196029 screen = open();
        // The bundled list has three tracks, and the second is titled "C5 tone".
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("C5 tone", text(row(screen, 1), R.id.row_title));

        row(screen, 1).performClick();
        runStartedServices();
        assertEquals(AudioService.PlaybackState.Playing, audioService.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // Once a row is tapped, the control bar shows the pause button and the playing title.
        assertEquals("C5 tone", text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void controlBarPausesAndSkips() throws Exception {
        Audio196029 screen = open();
        row(screen, 0).performClick();
        runStartedServices();

        tap(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audioService.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // Next from the first track moves to the second, "C5 tone", and playing resumes after the
        // pause.
        tap(screen, R.id.next);
        assertEquals(AudioService.PlaybackState.Playing, audioService.getState());
        assertEquals("C5 tone", text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatToggleAndAreKeptForNextStart() throws Exception {
        Audio196029 screen = open();
        tap(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        tap(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());

        // Reopening the screen keeps both settings: shuffle was on, so the tap turns it off, and
        // repeat moves on from the current song to all songs.
        screen = open();
        tap(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        tap(screen, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadedListInAnotherOrderKeepsThePlayingTrack() throws Exception {
        Audio196029 screen = open();
        row(screen, 2).performClick();
        runStartedServices();
        Playlist playing = audioService.getPlaylist();
        String[] uris = new String[3], titles = new String[3];
        // Index 2 - i reverses the order, so the playing third track, "E5 tone", lands first; the
        // check shows that the service follows the track, not its position.
        for (int i = 0; i < 3; i++) {
            uris[2 - i] = playing.getItem(i).uri;
            titles[2 - i] = playing.getItem(i).title;
        }
        Playlist reordered = new Playlist.PlaylistExpander(playing.id, playing.title).expand(uris, titles,
                new String[]{"", "", ""}, new String[]{"asset", "asset", "asset"}).build();
        load(screen, reordered);
        assertEquals("E5 tone", audioService.getPlaylist().getCurrentItem().title);
    }

    @Test
    public void trackInfoShowsItsDetailsInDialog2() throws Exception {
        Audio196029 screen = open();
        // The dialog for the third row shows its title and description and hides the artist line
        // for this track.
        pick(screen, 2, "Track info");
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("E5 tone", text(info, R.id.title_text));
        assertEquals("Half a second of 659 Hz", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void stopBeforeTheServiceConnectsUnbindsIt() throws Exception {
        // The screen is stopped straight after create and start, and both of its service
        // connections must then be unbound.
        AudioScreenTestSupport.connectServices();
        ActivityController<Audio196029> controller = Robolectric.buildActivity(Audio196029.class).create().start();
        controller.stop();
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void shareSendsListeningToText() throws Exception {
        Audio196029 screen = open();
        pick(screen, 1, "Share");
        // Share starts a send intent whose text is "Listening to " followed by the row's title.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to C5 tone", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Set only by openOnRemoteTrack and read by remotePlaylist and stopServer; server stays null
     * in tests that never start it.
     */
    private HttpServer server;
    private String url;

    /** Opens the screen on a playlist of one remote track, served on loopback. */
    private Audio196029 openOnRemoteTrack() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the url is built.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length of 4000 matches the 4000 zero bytes written, so the client
            // receives a complete body.
            exchange.sendResponseHeaders(200, 4000);
            exchange.getResponseBody().write(new byte[4000]);
            exchange.close();
        });
        server.start();
        url = "http://" + server.getAddress().getAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + "/track.mp3";
        Audio196029 screen = open();
        load(screen, remotePlaylist());
        return screen;
    }

    private Playlist remotePlaylist() {
        // Rebuilt from the current url on each call, so a reload after going offline gets an equal
        // playlist.
        return new Playlist.PlaylistExpander("Audio196029/web", "Web").expand(new String[]{url},
                new String[]{"Web track"}, new String[]{""}, new String[]{"remote"}).build();
    }

    @After
    public void stopServer() {
        // stop(0) closes the server at once, without waiting for open exchanges.
        if (server != null) server.stop(0);
    }

    @Test
    public void downloadedTrackPlaysFromItsFileOffline() throws Exception {
        Audio196029 screen = openOnRemoteTrack();
        pick(screen, 0, "Download");
        // Download alone caches the file and plays nothing.
        assertTrue(cacheService.isInCache(url));
        assertTrue(playedSources.isEmpty());

        // With no active network and the playlist loaded again, Play must use the cached file, so
        // the last played source is its path rather than the url.
        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        load(screen, remotePlaylist());
        pick(screen, 0, "Play");
        assertEquals(AudioService.PlaybackState.Playing, audioService.getState());
        assertEquals(DataSource.toDataSource(cacheService.getFilePath(url)),
                playedSources.get(playedSources.size() - 1));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
        // Download and play ends with the cached file as the last played source, rather than the
        // url.
        pick(openOnRemoteTrack(), 0, "Download and play");
        assertEquals(AudioService.PlaybackState.Playing, audioService.getState());
        assertEquals(DataSource.toDataSource(cacheService.getFilePath(url)),
                playedSources.get(playedSources.size() - 1));
    }
}
