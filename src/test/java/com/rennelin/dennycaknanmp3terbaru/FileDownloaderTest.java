/*
 * Exercises AudioCacheService downloads through FileDownloader, against an HTTP server on its own
 * thread pool so that transfers run off the test thread while it polls. A download starts either
 * from a DOWNLOAD action intent or from downloadItem and cancelDownload calls. Each of these makes
 * the cache service start FileDownloader, and runStartedDownloader delivers that start to a single
 * FileDownloader controller. The DOWNLOADED, ALREADY_IN_CACHE and ERROR local broadcasts are
 * collected in a list, and await polls the main looper until a condition holds. Every test also
 * checks that the cache service left no foreground notification behind.
 */
package com.rennelin.dennycaknanmp3terbaru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Downloads into the cache as the app makes them: AudioCacheService's DOWNLOAD action or its
 * methods start FileDownloader, which fetches from a server the test starts on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Common prefix for the action, extra and broadcast names used below.
     */
    static final String P = "com.exampledev.dennycaknanmp3terbaru.";
    /**
     * Compared byte for byte with the cached file, so its content only needs to survive the
     * transfer unchanged.
     */
    static final byte[] TRACK = "ID3 not quite an mp3, but bytes all the same".getBytes();
    final Application context = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Holds the slow handler after it sends the first half of its body; the cancel test or
     * tearDown counts it down so the server thread can finish.
     */
    final CountDownLatch release = new CountDownLatch(1);
    /**
     * Local broadcasts are delivered on the main looper, so an entry appears here only after a
     * looper idle.
     */
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            broadcasts.add(intent);
        }
    };
    HttpServer server;
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;
    ServiceController<FileDownloader> downloader;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool keeps a slow exchange that is blocked on the latch from stalling other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/track.mp3", e -> answer(e, 200, "audio/mpeg", TRACK, false));
        // page.mp3 sends the same bytes as an HTML page, and missing.mp3 sends them with a 404, so
        // both must end in ERROR.
        server.createContext("/page.mp3", e -> answer(e, 200, "text/html; charset=utf-8", TRACK, false));
        server.createContext("/missing.mp3", e -> answer(e, 404, "audio/mpeg", TRACK, false));
        server.createContext("/slow.mp3", e -> answer(e, 200, "audio/mpeg", TRACK, true));
        server.start();
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.DOWNLOADED");
        filter.addAction(P + "AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction(P + "FileDownloader.broadcast.ERROR");
        // Broadcasts that carry the default category match only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Releasing first lets a blocked slow handler return before the downloader, the service
        // and the server are shut down.
        release.countDown();
        if (downloader != null) {
            downloader.destroy();
        }
        controller.destroy();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        server.stop(0);
    }

    /** Sends the body; a slow answer sends it once, waits for release, then sends it again. */
    void answer(HttpExchange exchange, int code, String type, byte[] body, boolean slow) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A slow answer announces twice the body length, so 88 bytes for the 44-byte TRACK, but
        // sends only 44 until release; if release does not come within 10 seconds, the response
        // ends short.
        exchange.sendResponseHeaders(code, slow ? 2 * body.length : body.length);
        exchange.getResponseBody().write(body);
        // Flushing pushes the first half to the client before the handler waits, which lets the
        // item reach DOWNLOADING.
        exchange.getResponseBody().flush();
        try {
            if (slow && release.await(10, TimeUnit.SECONDS)) {
                exchange.getResponseBody().write(body);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that await cleared.
            Thread.currentThread().interrupt();
        }
        exchange.close();
    }

    String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** Hands the service the app started last to FileDownloader, as the system would. */
    void runStartedDownloader() {
        Intent intent = shadowOf(context).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), intent.getComponent().getClassName());
        // The controller is built on the first call and reused, so a later cancel intent reaches
        // the instance that runs the download.
        if (downloader == null) {
            downloader = Robolectric.buildService(FileDownloader.class, intent).create();
        }
        downloader.withIntent(intent).startCommand(0, 1);
    }

    void await(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about 10 seconds; each round idles the main looper so
        // results posted from worker threads are delivered.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    Intent received(String action) {
        // The first collected broadcast with this action, or null if none arrived.
        return broadcasts.stream().filter(intent -> action.equals(intent.getAction())).findFirst().orElse(null);
    }

    CacheItem.CacheItemStatus status(String key) {
        return service.getItem(key).status;
    }

    @Test
    public void downloadCachesTheTrackAndAutoplaysThenFindsItInCache() throws Exception {
        String key = url("track.mp3");
        // The test only checks that this PendingIntent's action was broadcast after the download,
        // which is how autoplay shows up.
        PendingIntent play = PendingIntent.getBroadcast(context, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        Intent download = new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", key)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play);
        controller.withIntent(download).startCommand(0, 1);
        runStartedDownloader();
        await(() -> received(P + "AudioCache.broadcast.DOWNLOADED") != null);
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, status(key));
        assertArrayEquals(TRACK, Files.readAllBytes(new File(service.getItemPath(key)).toPath()));
        assertTrue(shadowOf(context).getBroadcastIntents().stream().anyMatch(intent -> "test.PLAY".equals(intent.getAction())));
        assertNull(shadowOf(service).getLastForegroundNotification());

        // The same key again with autoplay off and startId 2: the file is already cached, so the
        // service broadcasts ALREADY_IN_CACHE and starts no downloader.
        controller.withIntent(download.putExtra(P + "extra.AUTOPLAY", false)).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(received(P + "AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertNull(shadowOf(context).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void htmlAnswerAndNotFoundGiveErrorWithAMessageAndNoFile() throws Exception {
        for (String key : new String[] {url("page.mp3"), url("missing.mp3")}) {
            // Cleared on each round so that received finds this key's error and not the previous
            // one.
            broadcasts.clear();
            // true means a FileDownloader start was issued, which runStartedDownloader then
            // asserts.
            assertTrue(service.downloadItem(key));
            runStartedDownloader();
            await(() -> received(P + "FileDownloader.broadcast.ERROR") != null);
            assertEquals(CacheItem.CacheItemStatus.ERROR, status(key));
            assertFalse(received(P + "FileDownloader.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").isEmpty());
            // A failed download leaves no file at the item's path.
            assertFalse(new File(service.getItemPath(key)).exists());
        }
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void cancelDownloadStopsARunningDownload() throws Exception {
        String key = url("slow.mp3");
        assertTrue(service.downloadItem(key));
        runStartedDownloader();
        // DOWNLOADING is reached while the client is still waiting for the held second half.
        await(() -> status(key) == CacheItem.CacheItemStatus.DOWNLOADING);
        service.cancelDownload(key);
        // cancelDownload starts FileDownloader again; the cancel intent goes to the same running
        // instance.
        runStartedDownloader();
        // Release lets the blocked response finish, so the worker's read returns and it can settle
        // as CANCELLED with no file.
        release.countDown();
        await(() -> status(key) == CacheItem.CacheItemStatus.CANCELLED);
        assertFalse(new File(service.getItemPath(key)).exists());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void offlineDownloadItemReturnsFalseAndStaysOutOfTheForeground() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, downloadItem returns false and nothing is started.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(service.downloadItem(url("track.mp3")));
        assertNull(shadowOf(context).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
