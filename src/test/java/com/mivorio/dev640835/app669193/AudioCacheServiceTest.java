/*
 * Tests AudioCacheService against a com.sun HttpServer on loopback. setUp binds the service
 * through its LocalBinder. Tests send it DOWNLOAD and DELETE intents or call its bound methods,
 * and runStartedServices plays Android's part by handing each intent the app started to
 * FileDownloader, AudioCacheSaver or AudioCacheLoader. Results are read from item status, the
 * files on disk and the broadcasts the application shadow records. Downloads run on
 * FileDownloader's worker thread, so tests poll with await rather than assert straight after an
 * intent. The release latch holds back the slow endpoint's second half until a test or tearDown
 * opens it.
 */
package com.mivorio.dev640835.app669193;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The download cache: downloads, refusals, cancel and delete through AudioCacheService's intents
 * and bound calls, against a local HTTP server, and switching between cache files.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix shared by the action, extra and broadcast names that intent and sent build.
     */
    private static final String P = "com.mivorio.dev640835.app669193.";
    /**
     * The payload every endpoint serves; downloaded files are compared with it byte for byte.
     */
    private static final byte[] BODY = new byte[20000];

    static {
        // A fixed seed gives the same bytes on every run, and random content makes a misplaced or
        // missing chunk show up as a mismatch.
        new Random(7).nextBytes(BODY);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counted down at most once per test in effect; after that, every slow answer sends its second
     * half without waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    /**
     * Kept so a test can destroy the cache service while a delete is still under way.
     */
    private ServiceController<AudioCacheService> controller;
    /**
     * The bound service instance; tests call its methods directly as well as sending it intents.
     */
    private AudioCacheService service;
    /**
     * Created on the first FileDownloader intent and reused for later ones, so one downloader sees
     * all starts; null means none has been started, or it was destroyed.
     */
    private ServiceController<FileDownloader> downloader;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port on loopback; backlog 0 means the default queue
        // length.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A pool thread per exchange, so a slow answer blocked on the latch does not stall other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/track.mp3", exchange -> answer(exchange, "audio/mpeg", false));
        server.createContext("/page.mp3", exchange -> answer(exchange, "text/html; charset=utf-8", false));
        server.createContext("/slow.mp3", exchange -> answer(exchange, "audio/mpeg", true));
        server.start();
        base = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // onBind hands back a LocalBinder whose service.get() yields the running instance; the
        // cast is unchecked, hence the suppression.
        service = ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent())).service.get();
    }

    @After
    public void tearDown() {
        // Opens the latch before stopping the server, so a slow answer still waiting finishes its
        // write instead of holding its thread for up to 10 seconds.
        release.countDown();
        if (downloader != null) {
            downloader.destroy();
        }
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    /** Sends BODY; a slow answer holds its second half until the test releases it. */
    private void answer(HttpExchange exchange, String type, boolean slow) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A slow answer announces 40000 bytes but sends 20000 first, so the client keeps reading
        // until the second half arrives.
        exchange.sendResponseHeaders(200, slow ? 2 * BODY.length : BODY.length);
        OutputStream out = exchange.getResponseBody();
        out.write(BODY);
        if (slow) {
            // Flushes the first half so the client can write it to disk while the handler waits.
            out.flush();
            try {
                // Waits at most 10 seconds; after a timeout the second half is still sent.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // On interrupt the exchange is left unclosed and the second half is never sent.
                return;
            }
            out.write(BODY);
        }
        exchange.close();
    }

    private Intent intent(String action, String url) {
        // An explicit intent to AudioCacheService with the prefixed action and the URL in the
        // FROM_URI extra.
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url);
    }

    /**
     * Hands each intent the app started (parcelled, as Android does) to its service: the
     * downloader's on its worker thread, the saver's and loader's at once; then delivers the
     * broadcasts.
     */
    private void runStartedServices() throws Exception {
        // Idles first so work queued before any start is delivered.
        ShadowLooper.idleMainLooper();
        // Takes one started intent per round and idles the main looper after each, so broadcasts
        // and any intents they start are handled until none are left.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            // Writing and reading the intent through a Parcel gives the service a copy, as it
            // would get from Android across processes.
            Parcel parcel = Parcel.obtain();
            started.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent intent = Intent.CREATOR.createFromParcel(parcel);
            // Without the test's class loader, parcelable extras of app classes could not be
            // unmarshalled from the copy.
            intent.setExtrasClassLoader(getClass().getClassLoader());
            String target = intent.getComponent().getClassName();
            if (target.equals(FileDownloader.class.getName())) {
                if (downloader == null) {
                    downloader = Robolectric.buildService(FileDownloader.class).create();
                }
                // The start id is always 1 here; the downloader runs the job on its worker thread,
                // so this returns before the file is done.
                downloader.get().onStartCommand(intent, 0, 1);
            } else if (target.equals(AudioCacheSaver.class.getName())) {
                // The saver and loader are built fresh for each intent, and onHandleIntent runs
                // them synchronously on the test thread.
                Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(intent);
            } else {
                Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(intent);
            }
        }
    }

    /** Runs the started services and delivers broadcasts until done holds (the downloader's worker). */
    private void await(BooleanSupplier done) throws Exception {
        // Fails the test after 10 seconds, so a worker that never finishes cannot hang the run.
        long end = System.currentTimeMillis() + 10000;
        for (runStartedServices(); !done.getAsBoolean(); runStartedServices()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Short sleep so the worker thread can progress between polls.
            Thread.sleep(5);
        }
    }

    /**
     * Returns the first recorded broadcast with the prefixed action and this URL, or null if there
     * is none.
     */
    private Intent sent(String action, String url) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Calls equals on url so a broadcast without the extra simply does not match.
            if (intent.getAction().equals(P + action) && url.equals(intent.getStringExtra(P + "extra.FROM_URI"))) {
                return intent;
            }
        }
        return null;
    }

    private String download(String name) throws Exception {
        String url = base + name;
        service.onStartCommand(intent("DOWNLOAD", url), 0, 1);
        // The download counts as done once the service reports the URL in the cache, which happens
        // after its DOWNLOADED broadcast is handled.
        await(() -> service.isInCache(url));
        return url;
    }

    @Test
    public void downloadWritesFileOnceAndMarksItDownloaded() throws Exception {
        String url = download("/track.mp3");
        assertArrayEquals(BODY, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItemStatus(url));
        // The DOWNLOADED broadcast carries the same path the service reports for the URL.
        assertEquals(service.getFilePath(url), sent("AudioCache.broadcast.DOWNLOADED", url).getStringExtra(P + "extra.TO_PATH"));

        // A second DOWNLOAD of a cached URL sends ALREADY_IN_CACHE and leaves the status READY
        // instead of DOWNLOADED.
        service.onStartCommand(intent("DOWNLOAD", url), 0, 2);
        runStartedServices();
        assertNotNull(sent("AudioCache.broadcast.ALREADY_IN_CACHE", url));
        assertEquals(CacheItem.Status.READY, service.getItemStatus(url));
    }

    @Test
    public void htmlAnswerIsRefused() throws Exception {
        String url = base + "/page.mp3";
        service.onStartCommand(intent("DOWNLOAD", url), 0, 1);
        // A text/html content type ends in ERROR status, with no file kept and no DOWNLOADED
        // broadcast.
        await(() -> service.getItemStatus(url) == CacheItem.Status.ERROR);
        assertFalse(service.isInCache(url));
        assertFalse(new File(service.getFilePath(url)).exists());
        assertNull(sent("AudioCache.broadcast.DOWNLOADED", url));
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        String url = base + "/slow.mp3";
        service.startDownload(url, false, false);
        File file = new File(service.getFilePath(url));
        // Once the file exists and the status is DOWNLOADING, the first half has arrived and the
        // server is holding back the rest.
        await(() -> file.exists() && service.getItemStatus(url) == CacheItem.Status.DOWNLOADING);

        service.cancelDownload(url);
        runStartedServices();
        // Cancelling makes the downloader call stopSelf, which the shadow records.
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy(); // what Android does once a service stops itself
        downloader = null;
        // Releasing the server only after the downloader is gone lets the worker's connection end
        // so the partial file can be removed.
        release.countDown();
        await(() -> !file.exists());
        // The cancelled item stays known with status CANCELLED, but it is not in the cache.
        assertEquals(CacheItem.Status.CANCELLED, service.getItemStatus(url));
        assertFalse(service.isInCache(url));
        assertNull(sent("AudioCache.broadcast.DOWNLOADED", url));
    }

    @Test
    public void deleteRemovesFileAndItem() throws Exception {
        String url = download("/track.mp3");
        File file = new File(service.getFilePath(url));
        service.onStartCommand(intent("DELETE", url), 0, 2);
        // Polls until DELETED is broadcast, because the delete finishes through started work
        // rather than inside onStartCommand.
        await(() -> sent("AudioCache.broadcast.DELETED", url) != null);
        assertFalse(file.exists());
        assertFalse(service.isInCache(url));

        download("/track.mp3");
        // Clears recorded broadcasts so the second wait cannot match the first delete's DELETED.
        shadowOf(app).clearBroadcastIntents();
        service.onStartCommand(intent("DELETE", url), 0, 3);
        // Destroying the cache service right after the intent shows the delete still completes and
        // its file is still removed.
        controller.destroy();
        await(() -> sent("AudioCache.broadcast.DELETED", url) != null);
        assertFalse(file.exists());
    }

    @Test
    public void switchCacheSavesOneFileAndLoadsAnother() throws Exception {
        String url = base + "/track.mp3";
        // Switching to a.dat and running the started work first, so the item set below belongs to
        // a.dat.
        service.switchCache("a.dat");
        runStartedServices();
        service.setItemPath(url, "/music/track.mp3");
        service.setItemDownloaded(url, true);
        service.setPlaybackPosition(url, 1234);

        // Switching to b.dat saves a.dat to the app's files dir and loads b.dat, which has no
        // entry for the URL.
        service.switchCache("b.dat");
        runStartedServices();
        assertTrue(new File(app.getFilesDir(), "a.dat").exists());
        assertFalse(service.hasItem(url));

        // Switching back loads a.dat again, restoring the path, the downloaded flag and the
        // playback position of 1234.
        service.switchCache("a.dat");
        runStartedServices();
        assertTrue(service.isInCache(url));
        assertEquals("/music/track.mp3", service.getFilePath(url));
        assertEquals(1234, service.getItem(url).playbackPosition);
    }
}
