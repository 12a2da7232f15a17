/*
 * Runs MetadataFetchTask, AssetInfoTask and RemoteMetadataTask on controlled inputs. Stream status
 * comes from a local JDK HttpServer, and tags come from ShadowMediaMetadataRetriever entries keyed
 * by file descriptor or URL. Every callback appends to the single heard list: DownloadResult
 * objects, "code address" strings for status, and TrackInfo or null for tags. Tests therefore
 * assert on the order and content of that list. finish() must follow each execute, or the
 * callbacks would not have run yet.
 */
package com.mivorio.dev640835.app669193;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * Track info as the screens fetch it: a stream's status page and a file's tags reach the listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /**
     * JUnit makes a new instance per test, so each test starts with an empty list.
     */
    private final List<Object> heard = new ArrayList<>();
    private final MetadataFetchTask.ResultListener stream = new MetadataFetchTask.ResultListener() {
        @Override
        public void onResult(DownloadResult result) {
            heard.add(result);
        }

        @Override
        public void onStatus(String address, int code) {
            heard.add(code + " " + address);
        }
    };
    /**
     * Receives a TrackInfo, or null when a file cannot be read.
     */
    private final InfoListener tags = heard::add;

    /** Waits for the task's work and lets its result reach the UI thread. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get() blocks until the background work ends and rethrows its failure wrapped in
        // ExecutionException. The idle then runs the result delivery that was posted to the main
        // thread.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fetches the status of a stream whose server answers its status page with code and page. */
    private String fetch(int code, String page) throws Exception {
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the default.
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The task is given /stream but only /7.html answers, so the 200 cases parse only if the
        // task requests /7.html on the stream's host and port. Any other path gets a 404.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Built from the address the server really bound, so the port matches the one chosen
        // above.
        String address = "http://" + server.getAddress().getAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + "/stream";
        try {
            finish(new MetadataFetchTask(stream).execute(address));
        } finally {
            // Stopping in finally frees the port even when the task or finish() throws, and 0
            // means no wait for open exchanges.
            server.stop(0);
        }
        return address;
    }

    private static AssetFileDescriptor track() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "track1.wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bytes are never parsed, because the shadow answers by data source and not by
            // content.
            out.write(new byte[64]);
        }
        // Offset 0 and length 64 cover the whole file, and source() turns the same descriptor,
        // offset and length into the shadow's lookup key.
        return new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
    }

    private static DataSource source(AssetFileDescriptor file) {
        return DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(),
                file.getLength());
    }

    @Test
    public void statusPageGivesSongListenersAndBitrate() throws Exception {
        // Traced through the assertion, the six numbers are current 12, status 1, peak 40, max
        // 100, unique 9 and bitrate 128. The title "Artist - Song, live" keeps its own comma, so
        // everything after the sixth comma is the title.
        fetch(200, "<html><head></head><body>12,1,40,100,9,128,Artist - Song, live</body></html>");

        DownloadResult result = (DownloadResult) heard.get(0);
        // On success only the result arrives and onStatus is not called.
        assertEquals(1, heard.size());
        assertEquals("Artist - Song, live", result.getSongTitle());
        assertEquals(Arrays.asList(1, 12, 9, 40, 100, 128), Arrays.asList(result.status,
                result.currentListeners, result.uniqueListeners, result.peakListeners,
                result.maxListeners, result.bitrate));
    }

    @Test
    public void otherAnswerReportsFailureCode() throws Exception {
        // A page without the numbers reports status -1, and an HTTP 404 reports -3. In both cases
        // the status comes before an empty result.
        String address = fetch(200, "<html><body>It works!</body></html>");
        assertEquals(Arrays.asList("-1 " + address, DownloadResult.empty()), heard);

        heard.clear();
        address = fetch(404, "Not found");
        assertEquals(Arrays.asList("-3 " + address, DownloadResult.empty()), heard);
    }

    @Test
    public void tagsOfAssetAndRemoteFileComeBackInTrackInfo() throws Exception {
        AssetFileDescriptor file = track();
        ShadowMediaMetadataRetriever.addMetadata(source(file), METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source(file), METADATA_KEY_GENRE, "Jazz");
        String url = "http://example.com/track.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ALBUM, "Album");

        // The tasks run one after the other, so heard holds the asset's info first and the remote
        // file's second.
        finish(new AssetInfoTask(tags).execute(file));
        finish(new RemoteMetadataTask(tags).execute(url));

        TrackInfo asset = (TrackInfo) heard.get(0), remote = (TrackInfo) heard.get(1);
        // Tags that were not set come back as empty strings, not null.
        assertEquals(Arrays.asList("Artist", "", "", "Jazz"),
                Arrays.asList(asset.artist, asset.album, asset.year, asset.genre));
        assertEquals(Arrays.asList("", "Album"), Arrays.asList(remote.artist, remote.album));
    }

    @Test
    public void unreadableAssetReportsNoInfo() throws Exception {
        AssetFileDescriptor file = track();
        // addException makes reading from this data source throw, which the task must absorb.
        ShadowMediaMetadataRetriever.addException(source(file),
                new IllegalArgumentException("no media"));

        finish(new AssetInfoTask(tags).execute(file));

        assertEquals(1, heard.size());
        // assertSame checks for null itself, not for an empty TrackInfo.
        assertSame(null, heard.get(0));
    }
}
