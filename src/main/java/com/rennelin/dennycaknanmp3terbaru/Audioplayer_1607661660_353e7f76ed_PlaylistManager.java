/*
 * Runs playlist jobs one intent at a time on a background worker: loading a playlist file,
 * expanding the loaded playlist with tracks from string-array resources, and saving it back to a
 * file. Each job moves a PlaylistStatus through setStatus. That method also writes the status to a
 * private preferences file, so other components can poll it through the static readStatus helpers.
 * Each job ends by sending a local broadcast whose action names the outcome. The result of a load
 * or expand is kept in the static loadedPlaylist, which the expand and save jobs then read, so an
 * earlier load or expand must succeed for either of them to work. Cancel intents are acted on in
 * onStartCommand rather than from the queue, so they can flag the job that is already running.
 */
package com.rennelin.dennycaknanmp3terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1607661660_353e7f76ed_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by the static accessors; set after a successful load or expand,
     * and read by the expand and save jobs.
     */
    private static Playlist loadedPlaylist;
    /**
     * Last status passed to setStatus; broadcastError and the not-loaded broadcast copy its name,
     * so it must be set before those are sent. Volatile because onDestroy reads it on the main
     * thread while jobs run on the worker thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Loader of the current load or save, kept in a field so onStartCommand and onDestroy can mark
     * it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Builder of the current expand, kept in a field so it can be cancelled from the main thread
     * in the same way as playlistStore.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set by a cancel intent in onStartCommand and checked by the load and expand jobs on the
     * worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Created in onCreate; every outcome of a job is announced through it, inside the app only.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates an intent that may be used to load a given playlist file using an
     * {@code Audioplayer_1607661660_353e7f76ed_PlaylistManager}.
     *
     * @param context  the context to create the intent in
     * @param filename playlist file name
     * @return the new intent for loading the file
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1607661660_353e7f76ed_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the staleness check, so a file requested this way
        // loads however old it is; a load intent without this extra gets the one-day default
        // instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Load a playlist from stored file
    private Playlist loadPlaylist(String filename, long maxAge) {
        // A new loader for each load, stored in the field before reading so that a cancel arriving
        // during the read can reach it.
        playlistStore = new Playlist.PlaylistLoader();
        try {
            // Taken before the header read, so the age is measured from when loading began.
            long t = System.currentTimeMillis();
            playlistStore.readHeader(this, filename);
            // If the header read was cancelled or failed, no status is set here, so it stays
            // LOADING from onHandleIntent and null is returned.
            if(!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                long age = t - playlistStore.timestamp;
                // A maxAge of 0 or less turns the check off; otherwise the age must lie in
                // 0..maxAge, so a timestamp later than t counts as stale. For example, maxAge
                // 86400000 with a header written 7200000 ms before t gives age 7200000, and the
                // file loads.
                if(maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    Playlist playlist = playlistStore.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent sends the
                    // loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                // A stale file returns null with STALE, which onHandleIntent passes on in the
                // not-loaded broadcast.
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND, kept apart from ERROR_LOADING, which covers
            // the other IOExceptions.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Read the current PlaylistManager status.
     *
     * @return the current status
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // With no preferences or no stored status the result is UNKNOWN; the stored string is a
        // constant name written by saveStatus, which is what valueOf needs.
        if(sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the name of the {@code Audioplayer_1607661660_353e7f76ed_PlaylistManager}'s preferences file
     * followed by a period.
     *
     * @return the preferences file name followed by a period
     */
    public static String getPreferencesName() {
        return PREFS_NAME + ".";
    }

    // Set the loaded playlist in the PlaylistManager.
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    // Save the given Playlist to file
    private void savePlaylist(Playlist playlistToSave, String filename) {
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING, as does an IOException from write.
        if(playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so that onDestroy, which leaves the loader running while the
            // status is SAVING, does not cut this write short.
            playlistStore = new Playlist.PlaylistLoader(playlistToSave);
            try {
                playlistStore.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // Set the value of the status field and save it to the preferences
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Persisting each change lets readStatus, isExpanding and the other static checks see it
        // from outside this service.
        saveStatus(PREF_STATUS, newStatus);
    }

    // Broadcast that the playlist was saved.
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    // Save the Audioplayer_1607661660_353e7f76ed_PlaylistManager's current status in the preferences file.
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(sharedPrefs != null) {
            SharedPreferences.Editor sharedPrefsEdit = sharedPrefs.edit();
            if(sharedPrefsEdit != null) {
                sharedPrefsEdit.putString(key, status.name());
                // commit writes synchronously, so the stored status is up to date before the job
                // takes its next step.
                sharedPrefsEdit.commit();
            }
        }
    }

    // Broadcast an error.
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name comes from the field, so every caller sets its error status before
        // calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Check whether the playlist is being expanded.
     *
     * @param contextWrapper the current context
     * @return true if the PlaylistManager is currently expanding a playlist, otherwise false
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Check whether the PlaylistManager is loading or expanding a playlist.
     *
     * @param contextWrapper the current context
     * @return true if the PlaylistManager is currently loading or expanding a playlist, otherwise false
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Check whether the playlist is being saved or expanded.
     *
     * @param contextWrapper the current context
     * @return true if the PlaylistManager is currently saving or expanding a playlist, otherwise false
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Runs on the IntentService worker thread, one intent at a time; a null intent does
        // nothing.
        if(intent != null) {

            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) { // Load a playlist from a file

                // LOADING is stored before the filename check, so even a rejected request passes
                // through it.
                setStatus(PlaylistStatus.LOADING);

                // Playlist file name.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Max age of the file before it is considered stale.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_IN_MILLISECS);

                // A null or empty filename ends the job with ERROR_LOADING and an error broadcast.
                if(filename == null || "".equals(filename)) { // No filename provided
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);

                // Cancelled?
                if(cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    // Cancellation takes precedence over any result: a playlist that was read
                    // before the flag was seen is dropped and not stored in loadedPlaylist.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if(playlist != null) {
                    Intent intentOut = new Intent();
                    intentOut.setAction(BROADCAST_PLAYLIST_LOADED);
                    intentOut.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast, so receivers that call getLoadedPlaylist get
                    // the new playlist.
                    loadedPlaylist = playlist;
                    intentOut.putExtra(EXTRA_FILENAME, filename);
                    intentOut.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(intentOut);
                }
                else {
                    Intent intentOut = new Intent();
                    intentOut.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intentOut.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING if the header read failed without throwing.
                    intentOut.putExtra(EXTRA_STATUS, status.name());
                    intentOut.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intentOut);
                }
            }
            else if(ACTION_EXPAND.equals(action)) { // Expand a playlist with a list of tracks.
                setStatus(PlaylistStatus.EXPANDING);

                // ID of the playlist being expanded
                String playlistId = null;

                Resources r;

                Playlist playlist = loadedPlaylist;
                // Expanding needs a playlist from an earlier load or expand; without one, the job
                // ends with ERROR_EXPANDING.
                if(playlist != null) {
                    playlistId = playlist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // Resource ids of the four string arrays for files, titles, descriptions and track
                // types; each extra defaults to 0.
                int arraysResIds[] = new int[]{intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                                               intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                                               intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                                               intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0)};
                String playListFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expanding needs the save flag and a filename that is not empty.
                boolean saveAfterExpanding = !"".equals(playListFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                String[] files = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] trackTypes = null;

                Playlist playlistToSave = null;

                // A cancel seen at this point skips reading the resources and building the
                // playlist.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if((r = getResources()) != null) {

                    // Keeps the id and title of the loaded playlist, so the expanded playlist
                    // takes its place under the same id.
                    this.playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

                    files = r.getStringArray(arraysResIds[0]);
                    titles = r.getStringArray(arraysResIds[1]);
                    descriptions = r.getStringArray(arraysResIds[2]);
                    trackTypes = r.getStringArray(arraysResIds[3]);

                    playlistBuilder.title = playlist.title;
                    playlistBuilder.author = playlist.author;
                    playlistBuilder.description = playlist.description;
                    playlistBuilder.category = playlist.category;
                    playlistToSave = playlistBuilder
                        .addTracks(files, titles, descriptions, trackTypes)
                        .build();
                }

                // Cancelled?
                if((playlistBuilder != null && playlistBuilder.isCancelled())) {
                    // Checked after building, so a cancel that reached the builder during
                    // addTracks or build discards its result.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if(playlistToSave != null) {

                    // AudioService gets the expanded playlist before the broadcast, and
                    // loadedPlaylist is replaced so that a later save or expand works on the
                    // expanded playlist.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlistToSave);

                    // Broadcast the expanded playlist.
                    Intent intentOut = new Intent();
                    intentOut.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    intentOut.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = playlistToSave;
                    intentOut.putExtra(EXTRA_PLAYLIST_ID, playlistToSave.id);
                    broadcastManager.sendBroadcast(intentOut);

                    // Save?
                    if(saveAfterExpanding) {
                        // Saves on the same worker thread before the next intent is handled, using
                        // the expanded playlist directly.
                        savePlaylist(playlistToSave, playListFilename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if(ACTION_SAVE.equals(action)) { // Save a playlist

                // SAVING is set here and again in savePlaylist; the job saves whatever
                // loadedPlaylist holds at this moment.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(loadedPlaylist, filename);
            }
            else if(ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread as each intent arrives, before it is queued, so a cancel can
        // flag the job the worker is running now instead of waiting behind it.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(playlistStore != null) {
                // The loader is cancelled by setting its state and the builder through cancel();
                // onHandleIntent's checks then see either one.
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any job runs, since every outcome is broadcast through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is cancelled unless a save is in progress, so a file being
        // written is not cut off; a pending or running builder is cancelled in every case.
        if(status != PlaylistStatus.SAVING && playlistStore != null) { // Except when saving the playlist.
            if(playlistStore.isPending() || playlistStore.isRunning()) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    // Preferences
    private static final String PREFS_NAME = "com.rennelin.dennycaknanmp3terbaru.Audioplayer_1607661660_353e7f76ed.PlaylistManager";
    /**
     * Key under which setStatus stores the status name and readStatus looks it up.
     */
    private static final String PREF_STATUS = "STATUS";

    // Default max age of a loaded playlist file
    private static final long DAY_IN_MILLISECS = 86400000L;

    // Intent Service
    private static final String ACTION_LOAD = "com.rennelin.dennycaknanmp3terbaru.Audioplayer_1607661660_353e7f76ed.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.rennelin.dennycaknanmp3terbaru.Audioplayer_1607661660_353e7f76ed.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.rennelin.dennycaknanmp3terbaru.Audioplayer_1607661660_353e7f76ed.PlaylistManager.action.SAVE";
    /**
     * Acted on in onStartCommand; onHandleIntent does nothing when this intent is dequeued.
     */
    private static final String ACTION_CANCEL = "com.rennelin.dennycaknanmp3terbaru.Audioplayer_1607661660_353e7f76ed.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILES_RES_ID = "com.rennelin.dennycaknanmp3terbaru.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.rennelin.dennycaknanmp3terbaru.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.rennelin.dennycaknanmp3terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.rennelin.dennycaknanmp3terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.rennelin.dennycaknanmp3terbaru.PlaylistManager.extra.PLAYLIST_ID";

    // Broadcast
    private static final String BROADCAST_PLAYLIST_LOADED = "com.rennelin.dennycaknanmp3terbaru.Audioplayer_1607661660_353e7f76ed.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.rennelin.dennycaknanmp3terbaru.Audioplayer_1607661660_353e7f76ed.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.rennelin.dennycaknanmp3terbaru.Audioplayer_1607661660_353e7f76ed.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.rennelin.dennycaknanmp3terbaru.Audioplayer_1607661660_353e7f76ed.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.rennelin.dennycaknanmp3terbaru.Audioplayer_1607661660_353e7f76ed.PlaylistManager.broadcast.ERROR";

    // Extra for Intent Service Intents and Broadcast Intents
    public static final String EXTRA_STATUS = "com.rennelin.dennycaknanmp3terbaru.PlaylistManager.extra.STATUS";
    /**
     * Used both in request intents and in the result broadcasts.
     */
    static final String EXTRA_FILENAME = "com.rennelin.dennycaknanmp3terbaru.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.rennelin.dennycaknanmp3terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.rennelin.dennycaknanmp3terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public Audioplayer_1607661660_353e7f76ed_PlaylistManager() {
        super("Audioplayer_1607661660_353e7f76ed_PlaylistManager");
        // Starts as UNKNOWN until the first job sets a status; the value stored in preferences is
        // not read back into this field.
        status = PlaylistStatus.UNKNOWN;
    }

}
