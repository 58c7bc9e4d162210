/*
 * Checks AudioCacheService through the binder the app uses and through its local broadcasts. setUp
 * makes AsyncTasks run on the calling thread and records the last name segment of each AudioCache
 * broadcast. runStartedServices stands in for the system by running each started IntentService's
 * onHandleIntent on the test thread. The tests cover saving and reloading a cache file, a missing
 * file, switching and merging files, deleting a cached file offline, eviction past the cache size,
 * and a download that finishes after the current file changed. newService keeps every controller
 * so that tearDown destroys each instance.
 */
package com.rennelin.dennycaknanmp3terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The audio cache as the app uses it: AudioCacheService bound through AudioCacheBinder, the
 * services it starts run from the intents it starts them with.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The prefix shared by every action and extra name used in these tests.
     */
    static final String P = "com.exampledev.dennycaknanmp3terbaru.";
    /**
     * A and B serve only as keys; no test downloads them.
     */
    static final String A = "http://127.0.0.1/a.mp3";
    static final String B = "http://127.0.0.1/b.mp3";
    final List<String> broadcasts = new ArrayList<>();
    final Context context = RuntimeEnvironment.getApplication();
    final List<ServiceController<AudioCacheService>> controllers = new ArrayList<>();
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Only the last segment is kept, so P + "AudioCache.broadcast.SAVED" is recorded as
            // "SAVED" and assertions can list short names.
            broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };
    AudioCacheService service;

    @Before
    public void setUp() {
        // Runnable::run executes each AsyncTask's background work on the calling thread; its
        // main-thread result runs at the next idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"LOADED", "SAVED", "ERROR", "DELETED", "DOWNLOADED", "STATUS_CHANGE"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // The broadcasts carry CATEGORY_DEFAULT, so without this category in the filter they would
        // not reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        service = newService();
    }

    @After
    public void tearDown() {
        // Destroys every service built here, including the reloaded and merging instances, before
        // the receiver is removed.
        controllers.forEach(ServiceController::destroy);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    @SuppressWarnings("unchecked")
    AudioCacheService newService() {
        controllers.add(Robolectric.buildService(AudioCacheService.class).create());
        // onBind returns an AudioCacheBinder, and getService gives the instance that tests call
        // directly.
        return ((AudioCacheBinder<AudioCacheService>) controllers.get(controllers.size() - 1).get().onBind(new Intent())).getService();
    }

    /** Runs each service started so far, as the system would, until none is left. */
    @SuppressWarnings("unchecked")
    static void runStartedServices() throws Exception {
        // Idling first lets anything already posted run and start services before the queue is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            IntentService started = Robolectric.buildIntentService(type, intent).create().get();
            // onHandleIntent is protected, so it is called by reflection on the concrete class;
            // getDeclaredMethod finds it only where that class itself declares it.
            type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(started, intent);
            // Idling after each intent lets its broadcasts, and any services those start, run
            // before the next intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void start(String action, String filename) throws Exception {
        // Calls onStartCommand directly, as the system would on startService; ONLY_IF_CHANGED is
        // always true in these tests.
        service.onStartCommand(new Intent(P + "AudioCache.action." + action)
                .putExtra(P + "extra.FILENAME", filename).putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 1);
        runStartedServices();
    }

    File cachedFile(String key) throws Exception {
        new File(service.getCacheDirectory()).mkdirs();
        File file = new File(service.getCacheDirectory(), key.substring(key.lastIndexOf('/') + 1));
        // Creates an empty file so that deletion and eviction have a real file to remove.
        new FileOutputStream(file).close();
        // Marks the key as a cached, zero-size download with the flag on. Its path is set last, on
        // the item that getItem gives.
        service.setItemStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
        service.setItemSize(key, 0);
        service.setItemFlag(key, true);
        service.getItem(key).path = file.getPath();
        return file;
    }

    @Test
    public void savedCacheLoadsBackThroughTheBinder() throws Exception {
        service.setCurrentFilename("saved.cache");
        runStartedServices();
        service.setItemSizeAndStatus(A, 1000, CacheItem.CacheItemStatus.DOWNLOADED);
        service.setItemFlag(A, true);
        service.setItemStatus(B, CacheItem.CacheItemStatus.ERROR);
        shadowOf(Looper.getMainLooper()).idle();
        // ERROR comes from loading saved.cache before it exists, as in
        // loadingAMissingFileIsAnError. The three item changes produce only two STATUS_CHANGE
        // broadcasts.
        assertEquals(List.of("ERROR", "STATUS_CHANGE", "STATUS_CHANGE"), broadcasts);
        start("SAVE_CACHE", null);
        assertTrue(broadcasts.contains("SAVED"));
        // Putting null for saved.cache means the reloaded service has to read the saved file
        // rather than reuse this one's items.
        AudioCacheService.putCacheMap("saved.cache", null);

        AudioCacheService reloaded = newService();
        reloaded.setCurrentFilename("saved.cache");
        runStartedServices();
        assertEquals("LOADED", broadcasts.get(broadcasts.size() - 1));
        // A keeps its size and cached state, and B keeps ERROR but does not count as cached;
        // hasItem is false for a key that was never set.
        assertTrue(reloaded.isItemCached(A));
        assertEquals(1000, reloaded.getItem(A).size);
        assertEquals(CacheItem.CacheItemStatus.ERROR, reloaded.getItem(B).status);
        assertFalse(reloaded.isItemCached(B));
        assertFalse(reloaded.hasItem("http://127.0.0.1/c.mp3"));
    }

    @Test
    public void loadingAMissingFileIsAnError() throws Exception {
        start("LOAD_CACHE", "missing.cache");
        assertEquals(List.of("ERROR"), broadcasts);
    }

    @Test
    public void switchingFilesKeepsEachFilesItems() throws Exception {
        service.setCurrentFilename("first.cache");
        service.setItemStatus(A, CacheItem.CacheItemStatus.READY);
        service.setCurrentFilename("second.cache");
        // Switching to second.cache leads to first.cache being written to disk once the started
        // services run.
        runStartedServices();
        assertTrue(context.getFileStreamPath("first.cache").exists());
        assertFalse(service.hasItem(A));
        service.setItemStatus(B, CacheItem.CacheItemStatus.READY);
        // No started service runs between this switch and the checks, so A must come back from
        // memory, and B stays with second.cache.
        service.setCurrentFilename("first.cache");
        assertTrue(service.hasItem(A));
        assertFalse(service.hasItem(B));
    }

    @Test
    public void mergeAndDeleteCacheTakesTheOtherFilesItems() throws Exception {
        service.setCurrentFilename("other.cache");
        service.setItemStatus(B, CacheItem.CacheItemStatus.READY);
        start("SAVE_CACHE", null);
        // Putting null for other.cache means the merge has to read the saved file.
        AudioCacheService.putCacheMap("other.cache", null);

        AudioCacheService current = newService();
        current.setCurrentFilename("main.cache");
        current.setItemStatus(A, CacheItem.CacheItemStatus.READY);
        current.mergeAndDeleteCache("other.cache");
        runStartedServices();
        assertTrue(current.hasItem(A));
        assertTrue(current.hasItem(B));
        // The merge takes B and then removes other.cache's file.
        assertFalse(context.getFileStreamPath("other.cache").exists());
        assertEquals("LOADED", broadcasts.get(broadcasts.size() - 1));
    }

    @Test
    public void deletingACachedFileNeedsNoNetwork() throws Exception {
        // With no active network, NetworkChecker.isConnected returns false.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        File file = cachedFile(A);
        shadowOf(Looper.getMainLooper()).idle();
        // Drops the broadcasts caused by cachedFile, so only those from the delete are checked.
        broadcasts.clear();
        assertTrue(service.deleteItem(A));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(service.isItemCached(A));
        // STATUS_CHANGE comes before DELETED.
        assertEquals(List.of("STATUS_CHANGE", "DELETED"), broadcasts);
        // Deleting a key the cache does not hold returns false.
        assertFalse(service.deleteItem(B));
    }

    @Test
    public void theEldestItemAndItsFileGoPastCapacity() throws Exception {
        File file = cachedFile(A);
        service.setItemStatus(B, CacheItem.CacheItemStatus.READY);
        // Reading A here is what makes B, not A, the first item to be evicted below, even though A
        // was added first.
        service.getItem(A);
        // With A and B already present, this fills the cache to exactly getCacheSize items; for
        // example, a size of 10 adds keys 2 to 9, giving 10.
        for (int i = 2; i < AudioCacheService.getCacheSize(); i++) {
            service.setItemStatus("http://127.0.0.1/" + i + ".mp3", CacheItem.CacheItemStatus.READY);
        }
        assertTrue(service.hasItem(B));
        // One item past capacity evicts B, which is the eldest.
        service.setItemStatus("http://127.0.0.1/last.mp3", CacheItem.CacheItemStatus.READY);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.hasItem(B));
        // The next item evicts A, whose file is deleted and which brings a DELETED broadcast.
        service.setItemStatus("http://127.0.0.1/after.mp3", CacheItem.CacheItemStatus.READY);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.hasItem(A));
        assertFalse(file.exists());
        assertTrue(broadcasts.contains("DELETED"));
    }

    @Test
    public void aDownloadEndingAfterASwitchIsMarkedInItsOwnFile() throws Exception {
        // Port 0 lets the system choose a free port, which the key then includes.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // 3 is the exact body length, matching the three bytes written.
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write(new byte[]{1, 2, 3});
            exchange.close();
        });
        server.start();
        try {
            String key = "http://127.0.0.1:" + server.getAddress().getPort() + "/late.mp3";
            service.setCurrentFilename("before.cache");
            runStartedServices();
            // downloadItem only starts the download; it runs in runStartedServices after the
            // switch.
            assertTrue(service.downloadItem(key));
            service.setCurrentFilename("after.cache");
            broadcasts.clear();
            runStartedServices();
            assertTrue(broadcasts.contains("DOWNLOADED"));
            // The finished download is not added to after.cache's items.
            assertFalse(service.hasItem(key));
            // Putting null for before.cache makes the next switch read before.cache's stored
            // items, so the checks below see where the download was recorded.
            AudioCacheService.putCacheMap("before.cache", null);
            service.setCurrentFilename("before.cache");
            runStartedServices();
            assertTrue(service.isItemCached(key));
            assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, service.getItem(key).status);
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            server.stop(0);
        }
    }
}
