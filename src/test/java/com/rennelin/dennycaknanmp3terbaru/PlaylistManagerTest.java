/*
 * Runs each playlist manager's onHandleIntent on the test thread, then idles the main looper so
 * their local broadcasts reach a receiver. The receiver records each broadcast as "ACTION" or
 * "ACTION STATUS". The tests cover expand with save, loading the result back, missing and stale
 * files, saving with no playlist, and cancellation. The last test runs the same steps on
 * Audioplayer_1607661660_353e7f76ed_PlaylistManager, which uses its own action prefix but the same
 * extra keys. State shared between steps is static: each manager's current playlist and
 * AudioService's playlist field, which is read by reflection. setUp resets only
 * Audioplayer_Service_PlaylistManager's playlist.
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
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Both playlist managers driven through their intents, their broadcasts caught as a caller
 * catches them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra key prefix used in the intents for both managers.
     */
    static final String EXTRA = "com.rennelin.dennycaknanmp3terbaru.PlaylistManager.extra.";
    /**
     * Action prefix of Audioplayer_1607661660_353e7f76ed_PlaylistManager, used for its expand
     * intent and in the receiver's filter.
     */
    static final String OTHER = "com.rennelin.dennycaknanmp3terbaru.Audioplayer_1607661660_353e7f76ed.PlaylistManager.";
    final Context context = RuntimeEnvironment.getApplication();
    /** Each broadcast as its last action word, with its STATUS extra when it has one. */
    final List<String> broadcasts = new ArrayList<>();
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Keeps the text after the last dot, so a "....broadcast.PLAYLIST_NOT_LOADED"
            // broadcast with STATUS NOT_FOUND is recorded as "PLAYLIST_NOT_LOADED NOT_FOUND".
            String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            broadcasts.add(status == null ? action : action + " " + status);
        }
    };

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        // All five actions are registered under both prefixes, so one receiver catches either
        // manager.
        for (String prefix : new String[]{Audioplayer_Service_PlaylistManager.getActionPrefix(), OTHER}) {
            for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + action);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        Audioplayer_Service_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * A playlist header built without any addTracks call; the expand step fills in its tracks from
     * the resource arrays.
     */
    static Playlist header() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("bundled", "Bundled tracks");
        builder.author = "Example Artist";
        builder.category = "Pop";
        return builder.build();
    }

    /**
     * Names four parallel resource arrays, a file name and the save flag, so that one handled
     * intent yields EXPANDED and then SAVED.
     */
    static Intent expand(String prefix) {
        return new Intent(prefix + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", "playlist.dat")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Hands the intent to a new manager's worker, as IntentService does, and delivers its broadcasts. */
    static <T extends IntentService> T handle(Class<T> type, Intent intent) throws Exception {
        // The service is created but never started; its worker method is invoked synchronously,
        // and the idle then delivers the broadcasts it posted.
        T manager = Robolectric.buildIntentService(type, intent).create().get();
        type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(manager, intent);
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    /** The playlist the managers last handed to AudioService. */
    static Playlist playerPlaylist() throws Exception {
        // The static field is read with a null receiver.
        Field playlist = AudioService.class.getDeclaredField("playlist");
        playlist.setAccessible(true);
        return (Playlist) playlist.get(null);
    }

    @Test
    public void expandedAndSavedPlaylistLoadsBack() throws Exception {
        Audioplayer_Service_PlaylistManager.setCurrentPlaylist(header());
        handle(Audioplayer_Service_PlaylistManager.class, expand(Audioplayer_Service_PlaylistManager.getActionPrefix()));
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        Playlist expanded = Audioplayer_Service_PlaylistManager.getCurrentPlaylist();
        // The bundled arrays give 4 tracks; index 1's title and index 3's type come from those
        // resources.
        assertEquals(4, expanded.tracks.size());
        assertEquals("Track Two", expanded.tracks.get(1).title);
        assertEquals("playlist", expanded.tracks.get(3).type);
        // Expanding also hands the playlist to AudioService.
        assertEquals(4, playerPlaylist().tracks.size());
        assertEquals(PlaylistStatus.SAVED, Audioplayer_Service_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));

        // Clearing the playlist makes the load read it from playlist.dat instead of keeping the
        // one in memory.
        Audioplayer_Service_PlaylistManager.setCurrentPlaylist(null);
        handle(Audioplayer_Service_PlaylistManager.class, Audioplayer_Service_PlaylistManager.buildLoadIntent(context, "playlist.dat"));
        // Index 2, because the first two entries are EXPANDED and SAVED.
        assertEquals("PLAYLIST_LOADED", broadcasts.get(2));
        Playlist loaded = Audioplayer_Service_PlaylistManager.getCurrentPlaylist();
        assertEquals("bundled", loaded.id);
        assertEquals("Example Artist", loaded.author);
        assertEquals(4, loaded.tracks.size());
        for (int i = 0; i < 4; i++) {
            // Each track's file and description must survive the save and load round trip in the
            // same order.
            assertEquals(expanded.tracks.get(i).file, loaded.tracks.get(i).file);
            assertEquals(expanded.tracks.get(i).description, loaded.tracks.get(i).description);
        }
        // After both steps, nothing is still marked as loading or expanding.
        assertFalse(Audioplayer_Service_PlaylistManager.isLoadingOrExpanding(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void loadReportsMissingAndStaleFiles() throws Exception {
        handle(Audioplayer_Service_PlaylistManager.class, Audioplayer_Service_PlaylistManager.buildLoadIntent(context, "none.dat"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), broadcasts);
        assertEquals(PlaylistStatus.NOT_FOUND, Audioplayer_Service_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));

        Audioplayer_Service_PlaylistManager.setCurrentPlaylist(header());
        handle(Audioplayer_Service_PlaylistManager.class, new Intent(Audioplayer_Service_PlaylistManager.getActionPrefix() + "action.SAVE")
                .putExtra(EXTRA + "FILENAME", "old.dat"));
        // Sleeping 20 ms makes the file older than the 10 ms MAX_AGE below, so the load reports
        // STALE; it is index 2, after NOT_FOUND and SAVED.
        Thread.sleep(20);
        handle(Audioplayer_Service_PlaylistManager.class, Audioplayer_Service_PlaylistManager.buildLoadIntent(context, "old.dat")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("PLAYLIST_NOT_LOADED STALE", broadcasts.get(2));
    }

    @Test
    public void saveWithoutAPlaylistIsAnError() throws Exception {
        handle(Audioplayer_Service_PlaylistManager.class, new Intent(Audioplayer_Service_PlaylistManager.getActionPrefix() + "action.SAVE")
                .putExtra(EXTRA + "FILENAME", "playlist.dat"));
        // With no current playlist, save reports ERROR_SAVING and writes no file.
        assertEquals(List.of("ERROR ERROR_SAVING"), broadcasts);
        assertFalse(context.getFileStreamPath("playlist.dat").exists());
    }

    @Test
    public void cancelMakesALaterLoadReportCancelled() throws Exception {
        Audioplayer_Service_PlaylistManager.setCurrentPlaylist(header());
        handle(Audioplayer_Service_PlaylistManager.class, new Intent(Audioplayer_Service_PlaylistManager.getActionPrefix() + "action.SAVE")
                .putExtra(EXTRA + "FILENAME", "playlist.dat"));
        // A single instance receives the cancel through onStartCommand and then both worker calls,
        // so the cancel flag is seen by the load and again by the later expand.
        Audioplayer_Service_PlaylistManager manager = Robolectric.buildIntentService(Audioplayer_Service_PlaylistManager.class).create().get();
        manager.onStartCommand(new Intent(Audioplayer_Service_PlaylistManager.getActionPrefix() + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(Audioplayer_Service_PlaylistManager.buildLoadIntent(context, "playlist.dat"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("PLAYLIST_SAVED", "ERROR CANCELLED_LOADING"), broadcasts);
        manager.onHandleIntent(expand(Audioplayer_Service_PlaylistManager.getActionPrefix()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ERROR CANCELLED_EXPANDING", broadcasts.get(2));
    }

    @Test
    public void theOtherManagerLoadsExpandsAndSaves() throws Exception {
        // This manager keeps its own static loaded playlist, set and cleared here the same way as
        // the other manager's.
        Audioplayer_1607661660_353e7f76ed_PlaylistManager.setLoadedPlaylist(header());
        handle(Audioplayer_1607661660_353e7f76ed_PlaylistManager.class, expand(OTHER));
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(4, playerPlaylist().tracks.size());
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1607661660_353e7f76ed_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
        Audioplayer_1607661660_353e7f76ed_PlaylistManager.setLoadedPlaylist(null);
        handle(Audioplayer_1607661660_353e7f76ed_PlaylistManager.class,
                Audioplayer_1607661660_353e7f76ed_PlaylistManager.createLoadIntent(context, "playlist.dat"));
        assertEquals("PLAYLIST_LOADED", broadcasts.get(2));
        Playlist loaded = Audioplayer_1607661660_353e7f76ed_PlaylistManager.getLoadedPlaylist();
        assertEquals("Pop", loaded.category);
        assertEquals("Track Three", loaded.tracks.get(2).title);
    }
}
