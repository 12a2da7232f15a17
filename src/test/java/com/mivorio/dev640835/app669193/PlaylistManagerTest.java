/*
 * Exercises each screen's PlaylistManager service by calling onHandleIntent with the action
 * intents the screens send, and tests Playlist.PlaylistExpander against a loopback HTTP server. A
 * round trip seeds the manager's static playlist, sends EXPAND with the screen's array ids and
 * SAVE_AFTER_EXPANDING, then clears the playlist and sends LOAD. Each step is judged by the
 * broadcasts sent since the previous check, the status the manager reports, and the playlist read
 * back. The managers name their accessors differently, so the helpers take them as functional
 * parameters.
 */
package com.mivorio.dev640835.app669193;

import android.app.Application;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playlist managers as the screens start them (expand a screen's arrays and save, load back,
 * reject a stale, missing or broken file, cancel), and the expansion of playlists and feeds.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String APP = "com.mivorio.dev640835.app669193.";
    /**
     * Extra names share this prefix across all screens, while action names (built in intent) carry
     * the screen's name.
     */
    private static final String EXTRA = APP + "PlaylistManager.extra.";
    private static final String FILE = "Audio196029_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One Audio196029 manager per test instance, shared by every test that targets that screen.
     */
    private final Audio196029_PlaylistManager manager =
            Robolectric.buildService(Audio196029_PlaylistManager.class).create().get();
    private HttpServer server;

    @After
    public void stopServer() {
        // Only tests that called serve have a server; it is stopped with no delay.
        if (server != null) {
            server.stop(0);
        }
    }

    private Intent intent(String screen, String action, String filename) {
        Intent intent = new Intent(APP + screen + ".PlaylistManager.action." + action);
        intent.putExtra(EXTRA + "FILENAME", filename);
        if (action.equals("EXPAND")) {
            // Each pair maps an extra name to an array suffix. For example, FILES:files sets
            // FILES_RES_ID to the id of <screen>_track_files.
            for (String array : new String[] {"FILES:files", "TITLES:titles", "DESCRIPTIONS:descriptions", "TRACK_TYPES:types"}) {
                // getIdentifier returns 0 when the screen has no such array, and that 0 would be
                // sent as the id.
                intent.putExtra(EXTRA + array.split(":")[0] + "_RES_ID", app.getResources().getIdentifier(
                        screen + "_track_" + array.split(":")[1], "array", app.getPackageName()));
            }
            // Makes EXPAND also write the file named by FILENAME, which is why a round trip
            // expects two broadcasts.
            intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        }
        return intent;
    }

    /** The empty list a screen hands its manager before EXPAND. */
    private Playlist seed(String screen) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // substring(5) drops the five-letter "Audio" prefix. So "Audio196029" gives the path
        // Audio196029/playlist_669193_640835_196029, whose folder is Audio196029.
        expander.path = screen + "/playlist_669193_640835_" + screen.substring(5);
        return expander.build();
    }

    /** The broadcasts sent since the last call, by the last part of their action. */
    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // Keeps only the text after the last dot. For example, an action ending in
            // .PLAYLIST_SAVED is reported as PLAYLIST_SAVED.
            actions.add(sent.getAction().substring(sent.getAction().lastIndexOf('.') + 1));
        }
        // Clearing makes each call report only what was sent since the previous call.
        shadowOf(app).clearBroadcastIntents();
        return actions;
    }

    private void roundTrip(String screen, Consumer<Intent> service, Consumer<Playlist> set,
                           Supplier<Playlist> get, Function<ContextWrapper, PlaylistStatus> status) throws IOException {
        String file = screen + "_playlist.json";
        set.accept(seed(screen));
        service.accept(intent(screen, "EXPAND", file));
        Playlist expanded = get.get();
        // EXPAND with saving sends PLAYLIST_EXPANDED and then PLAYLIST_SAVED, in that order, and
        // leaves the status SAVED.
        assertEquals(screen, Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertEquals(screen, PlaylistStatus.SAVED, status.apply(app));
        assertEquals(3, expanded.size());
        // Opening the third item's file under the playlist's folder shows that the stored uris are
        // relative to that folder; open throws otherwise.
        app.getAssets().open(expanded.folder + "/" + expanded.getItem(2).uri).close();

        // Nulling the playlist means that whatever get returns after the LOAD came from the file.
        set.accept(null);
        service.accept(intent(screen, "LOAD", file));
        assertEquals(screen, Arrays.asList("PLAYLIST_LOADED"), broadcasts());
        assertEquals(screen, PlaylistStatus.FRESH, status.apply(app));
        // A new object that isEqualTo the expanded one and keeps descriptions shows the whole
        // playlist was rebuilt from the saved file.
        assertNotSame(expanded, get.get());
        assertTrue(screen, get.get().isEqualTo(expanded));
        assertEquals(expanded.getItem(1).description, get.get().getItem(1).description);
    }

    @Test
    public void everyManagerExpandsSavesAndLoadsBack() throws IOException {
        roundTrip("Audio196029", manager::onHandleIntent, Audio196029_PlaylistManager::setPlaylist,
                Audio196029_PlaylistManager::getPlaylist, Audio196029_PlaylistManager::readStatus);
        roundTrip("Audio196028", Robolectric.buildService(Audio196028_PlaylistManager.class).create().get()::onHandleIntent,
                Audio196028_PlaylistManager::setCurrentPlaylist, Audio196028_PlaylistManager::getCurrentPlaylist,
                Audio196028_PlaylistManager::readStatus);
        roundTrip("Audio196031", Robolectric.buildService(Audio196031_PlaylistManager.class).create().get()::onHandleIntent,
                Audio196031_PlaylistManager::setCurrentPlaylist, Audio196031_PlaylistManager::getCurrentPlaylist,
                Audio196031_PlaylistManager::readStatus);
        roundTrip("Audio196032", Robolectric.buildService(Audio196032_PlaylistManager.class).create().get()::onHandleIntent,
                Audio196032_PlaylistManager::setCurrentPlaylist, Audio196032_PlaylistManager::getCurrentPlaylist,
                Audio196032_PlaylistManager::readStatus);
        roundTrip("Audio196033", Robolectric.buildService(Audio196033_PlaylistManager.class).create().get()::onHandleIntent,
                Audio196033_PlaylistManager::setCachedPlaylist, Audio196033_PlaylistManager::getCachedPlaylist,
                Audio196033_PlaylistManager::getStatus);
        roundTrip("Audio196035", Robolectric.buildService(Audio196035_PlaylistManager.class).create().get()::onHandleIntent,
                Audio196035_PlaylistManager::setPlaylist, Audio196035_PlaylistManager::getPlaylist,
                Audio196035_PlaylistManager::getStatus);
        roundTrip("Audio196037", Robolectric.buildService(Audio196037_PlaylistManager.class).create().get()::onHandleIntent,
                Audio196037_PlaylistManager::setCurrentPlaylist, Audio196037_PlaylistManager::getCurrentPlaylist,
                Audio196037_PlaylistManager::readStatus);
        roundTrip("Audio196043", Robolectric.buildService(Audio196043_PlaylistManager.class).create().get()::onHandleIntent,
                Audio196043_PlaylistManager::setPlaylist, Audio196043_PlaylistManager::getPlaylist,
                Audio196043_PlaylistManager::getStatus);
    }

    /** The STATUS that a LOAD of the file reports with PLAYLIST_NOT_LOADED. */
    private String notLoaded(String filename) {
        // Cleared so that the first broadcast read below is the one sent by this LOAD.
        shadowOf(app).clearBroadcastIntents();
        manager.onHandleIntent(intent("Audio196029", "LOAD", filename));
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), broadcasts());
        // The STATUS extra and the status stored for the screen must name the same value.
        assertEquals(sent.getStringExtra(EXTRA + "STATUS"), Audio196029_PlaylistManager.readStatus(app).name());
        return sent.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void loadRejectsStaleMissingAndBrokenFiles() throws IOException {
        Audio196029_PlaylistManager.setPlaylist(seed("Audio196029"));
        manager.onHandleIntent(intent("Audio196029", "SAVE", FILE));
        // Backdates the saved file by two days (2 × 86,400,000 ms), after which a LOAD reports it
        // as STALE.
        assertTrue(app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        assertEquals("STALE", notLoaded(FILE));

        assertEquals("NOT_FOUND", notLoaded("Audio196029_missing.json"));

        // Mode 0 is MODE_PRIVATE, which replaces the file's contents, here with an unterminated
        // JSON array.
        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            out.write("{\"items\": [".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("ERROR_LOADING", notLoaded(FILE));
    }

    /** An empty file ends a LOAD in ERROR_LOADING; an EXPAND after a CANCEL sends one CANCELLED_EXPANDING error. */
    private void emptyFileThenCancel(String screen, Service service, Consumer<Intent> handle, Consumer<Playlist> set,
                                     Supplier<Playlist> get, Function<ContextWrapper, PlaylistStatus> status) throws IOException {
        // The file exists but is empty, so the failure is ERROR_LOADING rather than NOT_FOUND.
        app.openFileOutput(screen + "_empty.json", 0).close();
        handle.accept(intent(screen, "LOAD", screen + "_empty.json"));
        assertEquals(screen, Arrays.asList("PLAYLIST_NOT_LOADED"), broadcasts());
        assertEquals(screen, PlaylistStatus.ERROR_LOADING, status.apply(app));

        Playlist seed = seed(screen);
        set.accept(seed);
        // CANCEL goes through onStartCommand, while the EXPAND after it goes straight to
        // onHandleIntent. The cancel is therefore recorded before that EXPAND starts.
        service.onStartCommand(intent(screen, "CANCEL", null), 0, 1);
        handle.accept(intent(screen, "EXPAND", screen + "_playlist.json"));
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(screen, Arrays.asList("ERROR"), broadcasts());
        assertEquals(screen, "CANCELLED_EXPANDING", sent.getStringExtra(EXTRA + "STATUS"));
        assertEquals(screen, PlaylistStatus.CANCELLED_EXPANDING, status.apply(app));
        // The cancelled EXPAND leaves the very seed object in place and never writes the playlist
        // file.
        assertSame(seed, get.get());
        assertFalse(app.getFileStreamPath(screen + "_playlist.json").exists());
    }

    @Test
    public void emptyFileFailsAndCancelStopsExpansionInEveryManager() throws IOException {
        emptyFileThenCancel("Audio196029", manager, manager::onHandleIntent, Audio196029_PlaylistManager::setPlaylist,
                Audio196029_PlaylistManager::getPlaylist, Audio196029_PlaylistManager::readStatus);
        Audio196028_PlaylistManager m28 = Robolectric.buildService(Audio196028_PlaylistManager.class).create().get();
        emptyFileThenCancel("Audio196028", m28, m28::onHandleIntent, Audio196028_PlaylistManager::setCurrentPlaylist,
                Audio196028_PlaylistManager::getCurrentPlaylist, Audio196028_PlaylistManager::readStatus);
        Audio196031_PlaylistManager m31 = Robolectric.buildService(Audio196031_PlaylistManager.class).create().get();
        emptyFileThenCancel("Audio196031", m31, m31::onHandleIntent, Audio196031_PlaylistManager::setCurrentPlaylist,
                Audio196031_PlaylistManager::getCurrentPlaylist, Audio196031_PlaylistManager::readStatus);
        Audio196032_PlaylistManager m32 = Robolectric.buildService(Audio196032_PlaylistManager.class).create().get();
        emptyFileThenCancel("Audio196032", m32, m32::onHandleIntent, Audio196032_PlaylistManager::setCurrentPlaylist,
                Audio196032_PlaylistManager::getCurrentPlaylist, Audio196032_PlaylistManager::readStatus);
        Audio196033_PlaylistManager m33 = Robolectric.buildService(Audio196033_PlaylistManager.class).create().get();
        emptyFileThenCancel("Audio196033", m33, m33::onHandleIntent, Audio196033_PlaylistManager::setCachedPlaylist,
                Audio196033_PlaylistManager::getCachedPlaylist, Audio196033_PlaylistManager::getStatus);
        Audio196035_PlaylistManager m35 = Robolectric.buildService(Audio196035_PlaylistManager.class).create().get();
        emptyFileThenCancel("Audio196035", m35, m35::onHandleIntent, Audio196035_PlaylistManager::setPlaylist,
                Audio196035_PlaylistManager::getPlaylist, Audio196035_PlaylistManager::getStatus);
        Audio196037_PlaylistManager m37 = Robolectric.buildService(Audio196037_PlaylistManager.class).create().get();
        emptyFileThenCancel("Audio196037", m37, m37::onHandleIntent, Audio196037_PlaylistManager::setCurrentPlaylist,
                Audio196037_PlaylistManager::getCurrentPlaylist, Audio196037_PlaylistManager::readStatus);
        Audio196043_PlaylistManager m43 = Robolectric.buildService(Audio196043_PlaylistManager.class).create().get();
        emptyFileThenCancel("Audio196043", m43, m43::onHandleIntent, Audio196043_PlaylistManager::setPlaylist,
                Audio196043_PlaylistManager::getPlaylist, Audio196043_PlaylistManager::getStatus);
    }

    /**
     * Starts one loopback server per test on a free port, then adds a handler per path. Each
     * handler counts down asked and blocks until answer reaches zero, which lets a test hold a
     * response while it acts. An empty body is answered 404 with no content.
     */
    private String serve(String path, String body, CountDownLatch asked, CountDownLatch answer) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.start();
        }
        server.createContext(path, exchange -> {
            asked.countDown();
            try {
                answer.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends headers with no body; for 200 the exact byte count is given.
            exchange.sendResponseHeaders(body.isEmpty() ? 404 : 200, body.isEmpty() ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        // The URL is built from the loopback address and the port the server was actually bound
        // to.
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
    }

    private String serve(String path, String body) throws IOException {
        // An answer latch with count zero never blocks, so this handler replies at once.
        return serve(path, body, new CountDownLatch(1), new CountDownLatch(0));
    }

    @Test
    public void expansionReplacesPlaylistsAndFeedsByTheirTracks() throws IOException {
        // An M3U entry takes its title from the #EXTINF line before it. An entry without one falls
        // back to the list's own title, "Radio", and blank lines are skipped.
        String m3u = serve("/radio.m3u", "#EXTM3U\n#EXTINF:-1,Morning\nmorning.mp3\n\nlate.mp3\n");
        // The served URL's directory, used to make the PLS entry absolute and stripped from uris
        // before they are compared.
        String base = m3u.substring(0, m3u.lastIndexOf('/') + 1);
        // In PLS, TitleN and FileN pair by their number.
        String pls = serve("/radio.pls", "[playlist]\nTitle1=Noon\nFile1=" + base + "noon.mp3\nNumberOfEntries=1\n");
        // Each feed item with an enclosure becomes a track with the item's title and description;
        // the item with no enclosure yields nothing.
        String rss = serve("/feed.rss", "<rss><channel><title>Show</title><item><title>Episode 1</title>"
                + "<description>First</description><enclosure url=\"ep1.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>No audio</title></item></channel></rss>");
        // The empty body makes this playlist answer 404, so it contributes no tracks.
        String gone = serve("/gone.m3u", "");

        Playlist list = new Playlist.PlaylistExpander("Audio196029/playlist_669193_640835_196029", "Radio")
                .expand(new String[] {m3u, "tone_a4.wav", pls, rss, gone},
                        new String[] {"Radio", "A4 tone", "Noon radio", "Show", "Gone"},
                        new String[] {"Live", "Tone", "", "", ""},
                        new String[] {"playlist", "asset", "playlist", "feed", "playlist"}).build();

        List<String> tracks = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            AudioItem item = list.getItem(i);
            // Stripping the base keeps the expected strings independent of the port. The type
            // prints as its enum name.
            tracks.add(item.title + " " + item.uri.replace(base, "") + " " + item.description + " " + item.type);
        }
        // The tracks keep the inputs' order: two from the M3U, the asset, one from the PLS, one
        // from the feed and none from the missing list. Entries without a description inherit the
        // input's, e.g. "Live".
        assertEquals(Arrays.asList("Morning morning.mp3 Live REMOTE", "Radio late.mp3 Live REMOTE",
                "A4 tone tone_a4.wav Tone ASSET", "Noon noon.mp3  REMOTE", "Episode 1 ep1.mp3 First REMOTE"), tracks);
        // The folder is the expander's path up to its last slash.
        assertEquals("Audio196029", list.folder);
    }

    @Test
    public void cancelStopsRunningExpansionBeforeNextEntry() throws Exception {
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        // This handler waits on answer, which holds the worker inside the first entry's download.
        String slow = serve("/slow.m3u", "slow.mp3\n", asked, answer);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio196029/slow", "");
        Thread worker = new Thread(() -> expander.expand(new String[] {slow, "tone_a4.wav"},
                new String[] {"Slow", "A4 tone"}, new String[] {"", ""}, new String[] {"playlist", "asset"}));
        worker.start();
        // Waits until the request has arrived, so the expander is in the middle of its first entry
        // when it is cancelled.
        asked.await();
        assertTrue(expander.isRunning());
        expander.cancel();
        // The response is released only after cancel. The slow entry's one track is kept, and the
        // asset entry after it is never added, which gives size 1.
        answer.countDown();
        worker.join();

        assertTrue(expander.isCancelled());
        assertEquals(1, expander.build().size());
    }

    @Test
    public void cursorFollowsRepeatAndShuffleModes() {
        Playlist list = new Playlist.PlaylistExpander(app).addTracks(app, R.array.Audio196029_track_files,
                R.array.Audio196029_track_titles, R.array.Audio196029_track_descriptions,
                R.array.Audio196029_track_types).build();
        // The cursor starts at index 0 of three, so previous fails. Two manual nexts reach index
        // 2, and a third fails under the default repeat mode.
        assertFalse(list.previous());
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL) && list.next(Playlist.AdvanceReason.MANUAL));
        assertFalse(list.next(Playlist.AdvanceReason.MANUAL));
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Under ONE_TRACK an automatic advance succeeds but stays on 2. Under ALL_TRACKS it wraps
        // to 0, and previous from 0 wraps back to 2.
        assertTrue(list.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());

        AudioItem current = list.getCurrentItem();
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling keeps the current item current. Three manual nexts then visit all three
        // indices and come back round to it.
        list.shuffle();
        assertSame(current, list.getCurrentItem());
        HashSet<Integer> played = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            played.add(list.getCurrentIndex());
            list.next(Playlist.AdvanceReason.MANUAL);
        }
        assertEquals(3, played.size());
        assertSame(current, list.getCurrentItem());
    }
}
