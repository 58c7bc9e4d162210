/*
 * Drives Audioplayer_Activity under Robolectric and reads the results back from the grid's title
 * and status cells, its dialogs, its toasts and lastErrorMessage. Each test launches the activity,
 * and settle() then drains every service the activity started. An AudioService start is only
 * recorded as a played URI. An AudioCacheService start goes to the one controller that the
 * activity is also bound to, and any other service runs once as an IntentService. A local HTTP
 * server answers /list.m3u with two track URLs, /empty.m3u with only a header, and every other
 * path with 2048 zero bytes. Playlist fetches and downloads therefore go over real sockets. setUp
 * sets the static playlist and both cache maps to null so that no test inherits another's state.
 */
package com.rennelin.dennycaknanmp3terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audioplayer_Activity launched as a user launches it; the services it starts run from the
 * intents it starts them with; tracks served from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * URIs of every AudioService start that settle() saw, in start order; tests compare this list
     * with the track URLs they expect to be played.
     */
    final List<Uri> played = new ArrayList<>();
    /**
     * Created in setUp and reused for every cache start intent, so items downloaded through it
     * stay visible to getItemPath later in the same test.
     */
    ServiceController<AudioCacheService> cache;
    HttpServer server;
    String base;

    @Before
    public void setUp() throws Exception {
        // Without this, a launch could reuse a playlist held in static state from an earlier test
        // instead of expanding or loading one.
        Audioplayer_Service_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCacheMap("cache_bundled", null);
        AudioCacheService.putCacheMap("cache_served", null);
        // AsyncTask work runs inline on the calling thread, so its result is posted before the
        // next looper idle; the track info test swaps in a holding list to make a read late.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/list.m3u") ? ("#EXTM3U\n\n" + base + "first.mp3\n" + base + "second.mp3\n").getBytes()
                    : path.equals("/empty.m3u") ? "#EXTM3U\n".getBytes() : new byte[2048];
            // Only .mp3 paths are answered as audio/mpeg; both playlist paths and any other path
            // are typed audio/x-mpegurl.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "audio/x-mpegurl");
            // The exact body length is announced, so the client reads exactly that many bytes
            // before close ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The one AudioCacheService the activity starts and binds.
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // bindService for AudioCacheService returns this controller's binder, so the activity
        // talks to the same instance that settle() feeds start commands to.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    ActivityController<Audioplayer_Activity> launch() throws Exception {
        // setup() takes the activity through create, start and resume; settle() then lets the
        // services it started finish before the caller inspects the screen.
        ActivityController<Audioplayer_Activity> controller = Robolectric.buildActivity(Audioplayer_Activity.class).setup();
        settle();
        return controller;
    }

    /** Runs each service the app started, as the system would, until the screen settles. */
    @SuppressWarnings("unchecked")
    void settle() throws Exception {
        // Each pass advances the main looper by 100 ms so that posted or delayed work and local
        // broadcasts run; the loop stops once no started intent is left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // AudioService is never created; only the data URI of its start is kept, which is what
            // played records.
            if (type == AudioService.class) {
                played.add(intent.getData());
            } else if (type == AudioCacheService.class) {
                // Every cache start uses flags 0 and startId 1.
                cache.withIntent(intent).startCommand(0, 1);
            } else {
                // The cast is unchecked, hence the suppression; each service gets a fresh instance
                // that handles this one intent and is then destroyed.
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
            }
        }
    }

    static List<String> grid(Audioplayer_Activity activity) {
        RecyclerView grid = activity.findViewById(R.id.grid);
        List<String> cells = new ArrayList<>();
        // Only attached children are read, so the list holds the laid-out cells, each as "title:
        // status", such as "Song: Downloaded".
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            cells.add(((TextView) cell.findViewById(R.id.title)).getText() + ": " + ((TextView) cell.findViewById(R.id.status)).getText());
        }
        return cells;
    }

    static View cell(Audioplayer_Activity activity, int position) {
        // The child index stands for the track index only because no test scrolls the grid.
        return ((RecyclerView) activity.findViewById(R.id.grid)).getChildAt(position);
    }

    static int span(Audioplayer_Activity activity) {
        return ((GridLayoutManager) ((RecyclerView) activity.findViewById(R.id.grid)).getLayoutManager()).getSpanCount();
    }

    void menu(Audioplayer_Activity activity, int position, int id) throws Exception {
        // A long click opens the cell's popup; the item with the given id is then invoked on the
        // latest popup, and settle() runs whatever that started.
        cell(activity, position).performLongClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(id, 0);
        settle();
    }

    /** The message of the activity's dialog 2 or 3 (Robolectric's removeDialog keeps it showing). */
    static String dialogText(Audioplayer_Activity activity, int id) {
        return ((TextView) shadowOf(activity).getDialogById(id).findViewById(android.R.id.message)).getText().toString();
    }

    void saveServedPlaylist() throws Exception {
        // One direct track, a playlist with two entries and an empty playlist, saved under
        // PLAYLIST_FILENAME before launch; the descriptions array is empty.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("served", "Served");
        builder.addTracks(new String[]{base + "song.mp3", base + "list.m3u", base + "empty.m3u"},
                new String[]{"Song", "List", "Empty"}, new String[0], new String[]{"audio", "playlist", "playlist"});
        new Playlist.PlaylistLoader(builder.build()).write(app, Audioplayer_Activity.PLAYLIST_FILENAME);
    }

    @Test
    public void startExpandsTheBundledPlaylistThenLoadsItFromTheSavedFile() throws Exception {
        // Expected cells are built from the bundled titles, each showing the status Ready.
        List<String> bundled = new ArrayList<>();
        for (String title : app.getResources().getStringArray(R.array.playlist_titles)) {
            bundled.add(title + ": Ready");
        }
        ActivityController<Audioplayer_Activity> first = launch();
        assertEquals(bundled, grid(first.get()));
        assertEquals(PlaylistStatus.SAVED, Audioplayer_Service_PlaylistManager.getStatus(app));
        assertTrue(app.getFileStreamPath(Audioplayer_Activity.PLAYLIST_FILENAME).exists());
        first.destroy();

        // Clearing the in-memory playlist makes the second launch read the file that the first one
        // saved, which is reported as FRESH rather than SAVED.
        Audioplayer_Service_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(bundled, grid(launch().get()));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_Service_PlaylistManager.getStatus(app));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // lays text out, so that the title's lines count
    public void gridSpanFollowsTheWidthUntilTheSettingIsTurnedOff() throws Exception {
        assertEquals(2, span(launch().get()));
        // The default qualifiers give 2 columns; adding land gives 3.
        RuntimeEnvironment.setQualifiers("+land");
        Audioplayer_Activity activity = launch().get();
        assertEquals(3, span(activity));
        View grid = activity.findViewById(R.id.grid);
        ViewGroup content = (ViewGroup) grid.getParent();
        // Detaching and re-adding the grid makes it lay out again, and the span must stay at 3.
        content.removeView(grid);
        content.addView(grid);
        assertEquals(3, span(activity));

        shadowOf(activity).clickMenuItem(R.id.settings);
        settle();
        // The settings screen is found as a PreferenceFragmentCompat placed in
        // android.R.id.content, and its first list row is the adaptive grid checkbox.
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        View checkbox = settings.getListView().getChildAt(0);
        TextView title = checkbox.findViewById(android.R.id.title);
        assertEquals(activity.getString(R.string.adaptive_grid_title), title.getText().toString());
        assertTrue(title.getLineCount() > 1);
        // Clicking the row turns the setting off; after going back, the grid is shown again with 2
        // columns although the orientation is still landscape.
        checkbox.performClick();
        assertFalse(DisplayUtils.isAdaptiveGridEnabled(activity));
        activity.onBackPressed();
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.grid).getVisibility());
        assertEquals(2, span(activity));
    }

    @Test
    public void trackInfoShowsTheTagsOrFallsBackOrToastsTheFailure() throws Exception {
        String[] files = app.getResources().getStringArray(R.array.playlist_files);
        String[] descriptions = app.getResources().getStringArray(R.array.playlist_descriptions);
        for (String file : files) {
            // Tags are keyed by the bundled file strings, so every track's metadata read finds
            // them.
            ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
            ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An Album");
            ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
        }
        Audioplayer_Activity activity = launch().get();
        menu(activity, 0, R.id.track_info);
        // Dialog 2 shows Artist, Album and Genre lines, a blank line, and then the track's
        // description.
        assertEquals("Artist: An Artist\nAlbum: An Album\nGenre: Pop\n\n" + descriptions[0], dialogText(activity, 2));

        // A read that takes too long: the timer shows title and description, the late result is dropped.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        menu(activity, 1, R.id.track_info);
        // While the read is held, dialog 3 shows the reading message.
        assertEquals(activity.getString(R.string.reading_track_info), dialogText(activity, 3));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The held read finishes only after the 5-second advance, and settle() flushes its late
        // result.
        held.forEach(Runnable::run);
        settle();
        TextView title = shadowOf(activity).getDialogById(2).findViewById(R.id.alertTitle);
        assertEquals(app.getResources().getStringArray(R.array.playlist_titles)[1], title.getText().toString());
        // Cell 1 has tags registered, so empty values prove that the dialog came from the timer
        // and was not replaced by the late read.
        assertEquals("Artist: \nAlbum: \nGenre: \n\n" + descriptions[1], dialogText(activity, 2));

        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Reading file 2 now throws, so the menu action must end in the failure toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(files[2]), new IllegalArgumentException());
        menu(activity, 2, R.id.track_info);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Ten seconds later no dialog 3 is held and dialog 3 is still the last one shown, so
        // neither the failure nor a timer opened the info dialog 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals(3, (int) shadowOf(activity).getLastShownDialogId());
    }

    @Test
    public void tapPlaysTheUrlOrTheRemotePlaylistsFirstEntry() throws Exception {
        saveServedPlaylist();
        Audioplayer_Activity activity = launch().get();
        // Cell 0 plays its URL directly, and cell 1 fetches list.m3u and plays its first entry, so
        // two URIs are expected in that order.
        cell(activity, 0).performClick();
        cell(activity, 1).performClick();
        settle();
        assertEquals(List.of(Uri.parse(base + "song.mp3"), Uri.parse(base + "first.mp3")), played);
        assertNull(activity.lastErrorMessage);

        // empty.m3u has no entries, so nothing more is played and the error message names that
        // URL.
        cell(activity, 2).performClick();
        settle();
        assertEquals(2, played.size());
        assertEquals("No entry in " + base + "empty.m3u", activity.lastErrorMessage);
    }

    @Test
    public void downloadFromTheTrackMenuReachesDownloadedAndPlaysTheCachedFile() throws Exception {
        saveServedPlaylist();
        Audioplayer_Activity activity = launch().get();
        // The download runs through the cache service that settle() drives, fetching 2048 zero
        // bytes, and cell 0's status then reads Downloaded.
        menu(activity, 0, R.id.download);
        assertEquals("Song: Downloaded", grid(activity).get(0));
        cell(activity, 0).performClick();
        settle();
        // Once the track is cached, a tap plays a file URI at the cache path instead of the HTTP
        // URL.
        assertEquals("file", played.get(0).getScheme());
        assertEquals(cache.get().getItemPath(base + "song.mp3"), played.get(0).getPath());
    }
}
