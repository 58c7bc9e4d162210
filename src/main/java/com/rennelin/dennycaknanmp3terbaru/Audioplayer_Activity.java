/*
 * On start, onCreate registers a local receiver, then starts and binds AudioCacheService and asks
 * Audioplayer_Service_PlaylistManager to load the saved playlist. The playlist broadcast and the
 * service connection can arrive in either order. Both end in useCacheFile, which acts only once
 * both are present. The grid reads each status live from the bound service, so a cache broadcast
 * only has to redraw it. Track info shares state among showTrackInfo, a background TrackInfoTask,
 * a timeout on the main handler and managed dialogs 2 and 3. Whichever of callback, timeout or
 * failure comes first clears the other two.
 */
package com.rennelin.dennycaknanmp3terbaru;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The app's screen: the current playlist's tracks in a grid, each with its cache status. It loads
 * the saved playlist, or expands the bundled one and saves it, through
 * Audioplayer_Service_PlaylistManager, and keeps AudioCacheService bound for the statuses,
 * downloads and cached files. A tap plays a track, a long press opens the track's menu.
 */
public class Audioplayer_Activity extends AppCompatActivity {
    /**
     * One name serves for loading the playlist at start and for saving it after expansion, so a
     * saved expansion is found on the next launch.
     */
    static final String PLAYLIST_FILENAME = "playlist";
    /**
     * Every playlist action the receiver handles is this prefix plus a suffix such as
     * PLAYLIST_LOADED.
     */
    private static final String PLAYLIST_BROADCAST = Audioplayer_Service_PlaylistManager.getActionPrefix() + "broadcast.";
    private static final String PLAYLIST_EXTRA = "com.rennelin.dennycaknanmp3terbaru.PlaylistManager.extra.";
    private static final String CACHE_BROADCAST = "com.exampledev.dennycaknanmp3terbaru.AudioCache.broadcast.";
    /**
     * After 5000 ms without a result, TrackInfoTimeout shows dialog 2 with the title and
     * description only.
     */
    private static final long INFO_TIMEOUT_MILLIS = 5000;

    String lastErrorMessage;
    /**
     * The info fields are the state that dialog 2 is built from. TrackInfoCallback or
     * TrackInfoTimeout fill them, and both read and write happen on the main thread.
     */
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoComment = "";
    String infoDescription = "";
    /**
     * False while a read is pending, so onCreateDialog(2) builds nothing from stale fields.
     */
    boolean trackInfoReady;

    /**
     * Bound to the main looper, so the timeout runs on the UI thread, where dialogs and the info
     * fields may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TrackAdapter adapter = new TrackAdapter();
    /**
     * The list starts empty, so the grid shows nothing until a playlist broadcast replaces it.
     */
    private List<AudioItem> tracks = Collections.emptyList();
    private Playlist playlist;
    private RecyclerView grid;
    /**
     * Null before the connection and after a disconnect; every use checks it first.
     */
    private AudioCacheService cacheService;
    /**
     * infoTimer and infoTask are non-null only while a track info read is pending; stopInfoTimer
     * and releaseInfoRequest reset them.
     */
    private Runnable infoTimer;
    private TrackInfoTask infoTask;
    private AlertDialog infoDialog;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // This relies on AudioCacheService.onBind returning an AudioCacheBinder that wraps the
            // service itself.
            Audioplayer_Activity.this.cacheService = ((AudioCacheBinder<AudioCacheService>) binder).getService();
            // The playlist may already be here, so the cache file is switched now if it is.
            useCacheFile();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // While unbound, the grid falls back to READY and the track menu ignores cache
            // actions.
            Audioplayer_Activity.this.cacheService = null;
        }
    };

    /**
     * Hears the playlist manager's results and the cache's changes.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Nothing was saved, so the bundled playlist is built and expanded instead.
            if ((PLAYLIST_BROADCAST + "PLAYLIST_NOT_LOADED").equals(action)) {
                expandBundledPlaylist();
            } else if (action.startsWith(PLAYLIST_BROADCAST)) {
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED
                Audioplayer_Activity.this.playlist = Audioplayer_Service_PlaylistManager.getCurrentPlaylist();
                // The grid uses the playlist's own track list, not a copy.
                Audioplayer_Activity.this.tracks = Audioplayer_Activity.this.playlist.tracks;
                useCacheFile();
            } else if ((CACHE_BROADCAST + "ERROR").equals(action)) {
                // A missing or empty message is dropped without a toast.
                String message = intent.getStringExtra("com.exampledev.dennycaknanmp3terbaru.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Audioplayer_Activity.this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                // STATUS_CHANGE, DOWNLOADED, DELETED and LOADED only need a redraw, because
                // onBindViewHolder asks the service for each status.
                Audioplayer_Activity.this.adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer_activity);
        this.grid = findViewById(R.id.grid);
        this.grid.setAdapter(this.adapter);
        // The listener runs on every push or pop of the settings screen, so the grid hides and
        // shows with it.
        getSupportFragmentManager().addOnBackStackChangedListener(this::showGridOrSettings);
        // Called once now for the current back stack, which after recreation may still hold the
        // settings screen.
        showGridOrSettings();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(PLAYLIST_BROADCAST + action);
        }
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADED", "DELETED", "ERROR", "LOADED"}) {
            filter.addAction(CACHE_BROADCAST + action);
        }
        // Senders such as AudioCacheLoader add CATEGORY_DEFAULT, and an intent matches only if the
        // filter lists each of its categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before any request is sent, so no reply is missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.receiver, filter);

        Intent cacheIntent = new Intent("com.exampledev.dennycaknanmp3terbaru.AudioCache.action.START", null, this, AudioCacheService.class);
        // Starting as well as binding keeps the service running after unbindService in onDestroy,
        // until it is stopped.
        startService(cacheIntent);
        bindService(cacheIntent, this.cacheConnection, BIND_AUTO_CREATE);
        // The answer comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to
        // expandBundledPlaylist.
        startService(Audioplayer_Service_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // The pending timer and read are ended first, so neither runs against a destroyed
        // activity.
        stopInfoTimer(this);
        releaseInfoRequest(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.receiver);
        unbindService(this.cacheConnection);
        super.onDestroy();
    }

    /**
     * The grid is hidden while the settings screen is on top of it, and gets a new layout manager,
     * which takes up the adaptive-grid setting as it now is.
     */
    private void showGridOrSettings() {
        // A back stack entry exists only while the settings fragment added in
        // onOptionsItemSelected is shown.
        boolean settingsShown = getSupportFragmentManager().getBackStackEntryCount() > 0;
        this.grid.setVisibility(settingsShown ? View.GONE : View.VISIBLE);
        this.grid.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.grid_column_count)));
    }

    /**
     * No playlist was saved yet: the bundled header becomes the current playlist, expanded with the
     * bundled tracks and saved.
     */
    private void expandBundledPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(getString(R.string.playlist_id), getString(R.string.playlist_title));
        builder.author = getString(R.string.playlist_author);
        builder.artworkUrl = getString(R.string.playlist_artwork_url);
        builder.description = getString(R.string.playlist_description);
        builder.category = getString(R.string.playlist_category);
        // The bundled header is made current before the EXPAND request goes out.
        Audioplayer_Service_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = new Intent(Audioplayer_Service_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audioplayer_Service_PlaylistManager.class);
        // Only the ids of the four array resources travel in the intent.
        intent.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.playlist_files);
        intent.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        intent.putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILENAME);
        // The expanded playlist is saved under PLAYLIST_FILENAME, the name onCreate loads.
        intent.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /**
     * Once both the playlist and the cache service are there, the cache file becomes the
     * playlist's own; the grid shows the tracks with their statuses.
     */
    private void useCacheFile() {
        // Both the service connection and the playlist broadcast call this, so it acts only when
        // the second of them arrives. A playlist id of abc selects the cache file cache_abc.
        if (this.cacheService != null && this.playlist != null) {
            this.cacheService.setCurrentFilename("cache_" + this.playlist.id);
        }
        // The grid is redrawn even when the switch is skipped, so tracks show with READY until the
        // service is bound.
        this.adapter.notifyDataSetChanged();
    }

    private boolean isCached(AudioItem item) {
        // False while unbound, so playback and track info fall back to the track's URL.
        return this.cacheService != null && this.cacheService.isItemCached(item.file);
    }

    /**
     * A remote playlist is read first and its first entry played (RemotePlaylistCallback); any
     * other track is played from its cached file, else from its URL.
     */
    private void play(AudioItem item) {
        if (AudioItem.TYPE_PLAYLIST.equals(item.type)) {
            // The playlist is read on the shared thread pool so it can run alongside other
            // AsyncTasks.
            new PlaylistDataLoader(new RemotePlaylistCallback(this, item)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.file);
        } else if (isCached(item)) {
            // The cached path becomes a file URI for AudioService.
            play(Uri.fromFile(new File(this.cacheService.getItemPath(item.file))));
        } else {
            play(Uri.parse(item.file));
        }
    }

    private void play(Uri uri) {
        startService(new Intent(AudioService.ACTION_PLAY, uri, this, AudioService.class));
    }

    static void handlePlaylistData(Audioplayer_Activity activity, AudioItem item, PlaylistData data) {
        // An empty playlist plays nothing; otherwise only its first entry is played.
        if (!data.entries.isEmpty()) {
            activity.play(Uri.parse(data.entries.get(0)));
        }
    }

    private boolean showTrackMenu(View view, AudioItem item) {
        PopupMenu menu = new PopupMenu(this, view);
        menu.inflate(R.menu.track);
        menu.setOnMenuItemClickListener(menuItem -> onTrackMenuItem(menuItem.getItemId(), item));
        menu.show();
        // Returning true consumes the long press, so no click follows it.
        return true;
    }

    private boolean onTrackMenuItem(int id, AudioItem item) {
        // Track info works without the cache service. The other items need it, and false is
        // returned while it is unbound.
        if (id == R.id.track_info) {
            showTrackInfo(item);
        } else if (this.cacheService == null) {
            return false;
        } else if (id == R.id.download) {
            this.cacheService.downloadItem(item.file);
        } else if (id == R.id.cancel_download) {
            this.cacheService.cancelDownload(item.file);
        } else if (id == R.id.delete) {
            this.cacheService.deleteItem(item.file);
        }
        return true;
    }

    /**
     * Shows dialog 3 while the tags are read. TrackInfoCallback shows them in dialog 2; the
     * timer, TrackInfoTimeout, shows the title and description alone if the read takes too
     * long; a failed read toasts.
     */
    @SuppressWarnings("deprecation")
    private void showTrackInfo(AudioItem item) {
        // Any earlier read and timer are ended first, so a late result cannot show info for the
        // wrong track.
        stopInfoTimer(this);
        releaseInfoRequest(this);
        this.trackInfoReady = false;
        this.infoTask = new TrackInfoTask(new TrackInfoCallback(this, item), this::onTrackInfoFailed);
        // infoTask is set before this call because onCreateDialog(3) returns no dialog while
        // infoTask is null.
        showDialog(3);
        this.infoTimer = new TrackInfoTimeout(this, item);
        this.handler.postDelayed(this.infoTimer, INFO_TIMEOUT_MILLIS);
        // A cached track is read from its path, which starts with /, so TrackInfoTask opens it as
        // a local file instead of a URL.
        this.infoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, isCached(item) ? this.cacheService.getItemPath(item.file) : item.file);
    }

    private void onTrackInfoFailed() {
        // The timer and task are cleared before the toast, so the timeout cannot also show dialog
        // 2.
        stopInfoTimer(this);
        releaseInfoRequest(this);
        new TrackInfoFailure(this).run();
    }

    static void stopInfoTimer(Audioplayer_Activity activity) {
        if (activity.infoTimer != null) {
            // Removing the callback and nulling the field makes a second call harmless.
            activity.handler.removeCallbacks(activity.infoTimer);
            activity.infoTimer = null;
        }
    }

    /**
     * A read that is still running is cancelled, so its result is never delivered.
     */
    static void releaseInfoRequest(Audioplayer_Activity activity) {
        if (activity.infoTask != null) {
            // cancel(false) lets doInBackground run to its end but stops onPostExecute. Nulling
            // the field also makes onCreateDialog(3) return nothing afterwards.
            activity.infoTask.cancel(false);
            activity.infoTask = null;
        }
    }

    static void updateInfoDialog(Audioplayer_Activity activity) {
        // A managed dialog is built only the first time it is shown. A dialog 2 that already
        // exists is updated here, or it would keep the previous track's text.
        if (activity.infoDialog != null) {
            activity.infoDialog.setTitle(activity.infoTitle);
            activity.infoDialog.setMessage(activity.infoMessage());
        }
    }

    private String infoMessage() {
        // The four values fill the placeholders of track_info_message in order.
        return getString(R.string.track_info_message, this.infoArtist, this.infoAlbum, this.infoGenre, this.infoDescription);
    }

    /**
     * Dialog 2 is the track's info, dialog 3 the notice that it is being read. Each is made only
     * while its state is there, so neither comes back empty when the activity is recreated.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        if (id == 2 && this.trackInfoReady) {
            this.infoDialog = new AlertDialog.Builder(this).setTitle(this.infoTitle).setMessage(infoMessage()).setPositiveButton(android.R.string.ok, null).create();
            return this.infoDialog;
        }
        if (id == 3 && this.infoTask != null) {
            return new AlertDialog.Builder(this).setMessage(R.string.reading_track_info).create();
        }
        // Any other id, or a dialog whose state is missing, gets the superclass result.
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            // The fragment covers the whole content view, and the back stack entry lets Back
            // return to the grid.
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).addToBackStack(null).commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The settings screen: the adaptive-grid checkbox.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.settings, rootKey);
        }
    }

    /**
     * Forwards loaded playlist data to the activity. For errors, it keeps the message only for an
     * empty or unreadable playlist; all other codes are dropped.
     */
    static final class RemotePlaylistCallback implements PlaylistDataLoader.LoadCallback {
        final Audioplayer_Activity activity;
        final AudioItem item;

        RemotePlaylistCallback(Audioplayer_Activity activity, AudioItem audioItem) {
            this.activity = activity;
            this.item = audioItem;
        }

        @Override
        public final void onLoaded(PlaylistData playlistData) {
            Audioplayer_Activity.handlePlaylistData(this.activity, this.item, playlistData);
        }

        @Override
        public final void onError(String message, int code) {
            if (code == PlaylistDataLoader.ERROR_EMPTY || code == PlaylistDataLoader.ERROR_UNREADABLE) {
                this.activity.lastErrorMessage = message;
            }
        }
    }

    /**
     * Fills the track info fields and swaps dialog 3 for dialog 2. A null TrackInfo leaves artist,
     * album and genre blank.
     */
    static final class TrackInfoCallback implements InfoCallback {
        final Audioplayer_Activity activity;
        final AudioItem item;

        TrackInfoCallback(Audioplayer_Activity activity, AudioItem audioItem) {
            this.activity = activity;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // removeDialog discards dialog 3 instead of hiding it, so the next read builds a new
            // notice.
            this.activity.removeDialog(3);
            // The timer is stopped so TrackInfoTimeout cannot show the dialog a second time.
            Audioplayer_Activity.stopInfoTimer(this.activity);
            this.activity.infoTitle = this.item.title;
            if (trackInfo != null) {
                this.activity.infoArtist = trackInfo.artist;
                this.activity.infoAlbum = trackInfo.album;
                this.activity.infoGenre = trackInfo.genre;
            } else {
                this.activity.infoArtist = "";
                this.activity.infoAlbum = "";
                this.activity.infoGenre = "";
            }
            this.activity.infoComment = "";
            this.activity.infoDescription = this.item.description;
            // This refreshes a dialog 2 that was built earlier; a first showDialog(2) builds one
            // from the fields.
            Audioplayer_Activity.updateInfoDialog(this.activity);
            // Set before showDialog(2) so the dialog is built from fields already marked ready.
            this.activity.trackInfoReady = true;
            // The task has finished, so cancelling it has no effect; this only clears infoTask.
            Audioplayer_Activity.releaseInfoRequest(this.activity);
            this.activity.showDialog(2);
        }
    }

    /**
     * Shows dialog 2 with only the item's title and description, the same result as a null TrackInfo
     * in the callback. The pending request is released first.
     */
    static final class TrackInfoTimeout implements Runnable {
        final Audioplayer_Activity activity;
        final AudioItem item;

        TrackInfoTimeout(Audioplayer_Activity activity, AudioItem audioItem) {
            this.activity = activity;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            Audioplayer_Activity.stopInfoTimer(this.activity);
            // Cancelling the still running task keeps its onPostExecute, and so TrackInfoCallback
            // or the failure, from running later.
            Audioplayer_Activity.releaseInfoRequest(this.activity);
            this.activity.infoTitle = this.item.title;
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
            this.activity.infoComment = "";
            this.activity.infoDescription = this.item.description;
            Audioplayer_Activity.updateInfoDialog(this.activity);
            this.activity.trackInfoReady = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Closes dialog 3 and shows a long toast; no info fields are changed.
     */
    static final class TrackInfoFailure implements Runnable {
        final Audioplayer_Activity activity;

        TrackInfoFailure(Audioplayer_Activity activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // The info fields and trackInfoReady stay as they were, so dialog 2 is not affected.
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads a track's artist, album and genre from a cached file's path or a URL in the background.
     * A read that throws runs the failure on the main thread instead of the callback.
     */
    static final class TrackInfoTask extends AsyncTask<String, Void, TrackInfo> {
        private final InfoCallback callback;
        private final Runnable failure;
        /**
         * Set in doInBackground and read in onPostExecute, where it routes the result to the
         * failure instead of the callback.
         */
        private boolean failed;

        TrackInfoTask(InfoCallback callback, Runnable failure) {
            this.callback = callback;
            this.failure = failure;
        }

        @Override
        protected TrackInfo doInBackground(String... sources) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // A leading / marks a local path from the cache; anything else is opened as a URL
                // with no extra headers.
                if (sources[0].startsWith("/")) {
                    retriever.setDataSource(sources[0]);
                } else {
                    retriever.setDataSource(sources[0], new HashMap<>());
                }
                // A missing tag becomes an empty string, so a successful read never gives null
                // fields.
                return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST), tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM), tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
            } catch (RuntimeException e) {
                this.failed = true;
                return null;
            } finally {
                try {
                    // The retriever is released on every path, including a failed read.
                    retriever.release();
                } catch (IOException e) {
                    // nothing is left to free
                }
            }
        }

        private static String tag(MediaMetadataRetriever retriever, int key) {
            String value = retriever.extractMetadata(key);
            return value != null ? value : "";
        }

        @Override
        protected void onPostExecute(TrackInfo trackInfo) {
            // A failed read returns null as well, so the flag is what separates a failure from a
            // result.
            if (this.failed) {
                this.failure.run();
            } else {
                this.callback.onTrackInfo(trackInfo);
            }
        }
    }

    static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView status;

        TrackHolder(View view) {
            super(view);
            // Both views are looked up once per holder and reused when the holder is recycled.
            this.title = view.findViewById(R.id.title);
            this.status = view.findViewById(R.id.status);
        }
    }

    /**
     * One cell a track: its title and its cache status.
     */
    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            AudioItem item = Audioplayer_Activity.this.tracks.get(position);
            // READY is shown for every track while the cache service is unbound.
            CacheItem.CacheItemStatus status = Audioplayer_Activity.this.cacheService != null ? Audioplayer_Activity.this.cacheService.getItem(item.file).status : CacheItem.CacheItemStatus.READY;
            holder.title.setText(item.title);
            // The status's ordinal indexes the cache_statuses array, so the array must list the
            // statuses in the enum's order.
            holder.status.setText(getResources().getStringArray(R.array.cache_statuses)[status.ordinal()]);
            // The listeners are set again on every bind because a recycled holder may show another
            // track.
            holder.itemView.setOnClickListener(view -> play(item));
            holder.itemView.setOnLongClickListener(view -> showTrackMenu(view, item));
        }

        @Override
        public int getItemCount() {
            // The adapter reads the activity's current list, so replacing tracks and calling
            // notifyDataSetChanged is all a new playlist needs.
            return Audioplayer_Activity.this.tracks.size();
        }
    }
}
