/*
 * Runs playlist work on a background queue, choosing by the intent's action: it loads a saved
 * playlist from a file, expands the current playlist with tracks taken from string-array
 * resources, or saves the current playlist to a file. Results go out as local broadcasts carrying
 * the file name, playlist id or status name. A loaded or expanded playlist becomes the static
 * current playlist, which other code reads through the static getter. Each status change goes to a
 * field and to private shared preferences, so static helpers can report progress without a service
 * instance. A cancel intent is caught in onStartCommand ahead of the queue, and it flags the
 * running loader and builder.
 */
package com.rennelin.dennycaknanmp3terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, it hands intents to onHandleIntent one at a time on a single worker thread,
 * in arrival order.
 */
public class Audioplayer_Service_PlaylistManager extends IntentService {
    /**
     * Static, so a playlist outlives a service instance and is shared with the static getter and
     * setter; the service replaces it only after a successful load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * The volatile fields are written by onStartCommand and onDestroy on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set only by a CANCEL intent; onHandleIntent checks it after loading and before expanding.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status written by setStatus; the error and not-loaded broadcasts
     * read it.
     */
    private volatile PlaylistStatus status;

    public Audioplayer_Service_PlaylistManager() {
        // The name passed to super names the worker thread. The persisted status is left alone
        // here, so getStatus can still return what an earlier instance stored.
        super("Audioplayer_1607660218_efd9dc1fde_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds an explicit intent for this service with the LOAD action and the file name; the
     * caller starts it.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.rennelin.dennycaknanmp3terbaru.Audioplayer_1607660218_efd9dc1fde.PlaylistManager.action.LOAD", null, context, Audioplayer_Service_PlaylistManager.class);
        intent.putExtra("com.rennelin.dennycaknanmp3terbaru.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check. Without this extra, onHandleIntent falls
        // back to one day.
        intent.putExtra("com.rennelin.dennycaknanmp3terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the header read succeeds, the age check passes and the full
     * read finishes; on every other path it returns null and leaves the reason in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        PlaylistStatus errorStatus;
        try {
            // The time is sampled before the header read, so a slow read does not add to the
            // measured age.
            long currentTimeMillis = System.currentTimeMillis();
            // Only the header is read first, so the timestamp can be checked before the full
            // playlist is parsed.
            this.loader.readHeader(this, filename);
            if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                // With the one-day default of 86,400,000 ms, a header stamped 25 hours ago gives
                // an age of 90,000,000 ms, which sets STALE and returns null. A timestamp in the
                // future gives a negative age and is treated as stale too.
                long age = currentTimeMillis - this.loader.timestamp;
                // A non-positive maximum age accepts a playlist of any age
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = this.loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // The audio service is told here, before onHandleIntent assigns the playlist to
                // currentPlaylist.
                AudioService.onPlaylistLoaded(playlist);
            }
            // If the header read was cancelled or failed, null comes back and the status stays as
            // the caller set it.
            return playlist;
        } catch (FileNotFoundException e) {
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(errorStatus);
        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus of any instance and works
     * without a running service. A missing key yields UNKNOWN. A stored value goes through
     * valueOf, which accepts only PlaylistStatus constant names, and setStatus writes only such
     * names.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.rennelin.dennycaknanmp3terbaru.Audioplayer_1607660218_efd9dc1fde.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences == null || !sharedPreferences.contains("STATUS")) {
            return PlaylistStatus.UNKNOWN;
        }
        return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * commit writes synchronously, so the status is stored before the following step, such as a
     * broadcast, runs.
     */
    private void storeStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.rennelin.dennycaknanmp3terbaru.Audioplayer_1607660218_efd9dc1fde.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Common start of the action and broadcast strings used here; the extra keys use a shorter
     * prefix and do not begin with it.
     */
    public static String getActionPrefix() {
        return "com.rennelin.dennycaknanmp3terbaru.Audioplayer_1607660218_efd9dc1fde.PlaylistManager.";
    }

    /**
     * Keeps the field and the stored copy in step. Callers set the status before broadcasting
     * because broadcastError copies the field.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        storeStatus("STATUS", playlistStatus);
    }

    /**
     * A null or empty file name or a null playlist fails at once with ERROR_SAVING and no write.
     * Otherwise the status moves from SAVING to SAVED or ERROR_SAVING, each followed by its
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Holding this loader in the field lets onStartCommand flag it as cancelled, while
        // onDestroy skips it because the status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        try {
            this.loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * EXPAND and SAVE both work on whatever playlist is set here.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_Service_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Sent after a successful write, with the file name so receivers can match it to their
     * request.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.rennelin.dennycaknanmp3terbaru.Audioplayer_1607660218_efd9dc1fde.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennelin.dennycaknanmp3terbaru.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * File name and playlist id are added only when not null, so receivers must treat both as
     * optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.rennelin.dennycaknanmp3terbaru.Audioplayer_1607660218_efd9dc1fde.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennelin.dennycaknanmp3terbaru.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.rennelin.dennycaknanmp3terbaru.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.rennelin.dennycaknanmp3terbaru.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so a status left behind by an earlier instance still
     * counts.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus current = getStatus(contextWrapper);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus current = getStatus(contextWrapper);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast path uses it, and onHandleIntent runs only after
        // onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not flagged while the status is SAVING, so a save in progress is not marked
        // cancelled on destroy; a load still is.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.builder != null && (this.builder.isRunning() || this.builder.isPending())) {
            this.builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.rennelin.dennycaknanmp3terbaru.Audioplayer_1607660218_efd9dc1fde.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.rennelin.dennycaknanmp3terbaru.PlaylistManager.extra.FILENAME");
                // Default is one day; a value of 0 or less accepts a playlist of any age.
                long maxAgeMillis = intent.getLongExtra("com.rennelin.dennycaknanmp3terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A missing or empty file name fails at once with ERROR_LOADING and no file
                // access.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loaded = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after the load and wins over a result: the loaded
                // playlist is dropped and currentPlaylist keeps its old value.
                if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.builder != null && this.builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loaded != null) {
                    Intent intentOut = new Intent();
                    intentOut.setAction("com.rennelin.dennycaknanmp3terbaru.Audioplayer_1607660218_efd9dc1fde.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    intentOut.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast goes out, so receivers that
                    // call getCurrentPlaylist see the new one.
                    currentPlaylist = loaded;
                    intentOut.putExtra("com.rennelin.dennycaknanmp3terbaru.PlaylistManager.extra.FILENAME", filename);
                    intentOut.putExtra("com.rennelin.dennycaknanmp3terbaru.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                    this.broadcastManager.sendBroadcast(intentOut);
                } else {
                    // Covers STALE, NOT_FOUND, ERROR_LOADING and a header read that was cancelled
                    // or failed; the status extra tells receivers which.
                    Intent intentOut = new Intent();
                    intentOut.setAction("com.rennelin.dennycaknanmp3terbaru.Audioplayer_1607660218_efd9dc1fde.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intentOut.addCategory(Intent.CATEGORY_DEFAULT);
                    intentOut.putExtra("com.rennelin.dennycaknanmp3terbaru.PlaylistManager.extra.STATUS", this.status.name());
                    intentOut.putExtra("com.rennelin.dennycaknanmp3terbaru.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(intentOut);
                }
            } else if ("com.rennelin.dennycaknanmp3terbaru.Audioplayer_1607660218_efd9dc1fde.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = currentPlaylist;
                // Expanding needs a current playlist to copy its id, title and metadata from.
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = current.id;
                // Each resource id defaults to 0 when its extra is absent.
                int filesResId = intent.getIntExtra("com.rennelin.dennycaknanmp3terbaru.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.rennelin.dennycaknanmp3terbaru.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.rennelin.dennycaknanmp3terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.rennelin.dennycaknanmp3terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.rennelin.dennycaknanmp3terbaru.PlaylistManager.extra.FILENAME");
                // "".equals(null) is false, so a missing file name with the flag set still reaches
                // savePlaylist, which then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.rennelin.dennycaknanmp3terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new playlist keeps the current id, title, author, artwork URL,
                        // description and category. Only the tracks come from the four string
                        // arrays, which are passed to addTracks in this order.
                        this.builder = new Playlist.PlaylistBuilder(current.id, current.title);
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        this.builder.author = current.author;
                        this.builder.artworkUrl = current.artworkUrl;
                        this.builder.description = current.description;
                        this.builder.category = current.category;
                        playlist = this.builder.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
                // A builder cancelled from onStartCommand during the build causes its result to be
                // discarded.
                if (this.builder != null && this.builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    Intent intentOut = new Intent();
                    intentOut.setAction("com.rennelin.dennycaknanmp3terbaru.Audioplayer_1607660218_efd9dc1fde.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    intentOut.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced after onPlaylistExpanded and before the broadcast.
                    currentPlaylist = playlist;
                    intentOut.putExtra("com.rennelin.dennycaknanmp3terbaru.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(intentOut);
                    // Saving runs in the same worker call, after the expanded broadcast, and sends
                    // its own saved or error broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.rennelin.dennycaknanmp3terbaru.Audioplayer_1607660218_efd9dc1fde.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE works on the static current playlist; if none is set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.rennelin.dennycaknanmp3terbaru.PlaylistManager.extra.FILENAME"));
            } else if ("com.rennelin.dennycaknanmp3terbaru.Audioplayer_1607660218_efd9dc1fde.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect while earlier work is still running instead of waiting its turn.
        if (intent != null && "com.rennelin.dennycaknanmp3terbaru.Audioplayer_1607660218_efd9dc1fde.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.builder != null) {
                this.builder.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
