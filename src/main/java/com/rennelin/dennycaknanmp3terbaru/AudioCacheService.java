/*
 * Keeps one audio cache map current for an Android service. It starts loader, saver, downloader
 * and updater services through intents, and turns their local broadcasts into status changes on
 * that map and into AudioCache broadcasts for the rest of the app. Maps are also held by file name
 * in a static table: startSaver fills it before each save, and the loader receiver reads it back
 * after a load. Each started download raises a counter and puts the service in the foreground.
 * Each result for a download tracked here lowers the counter, and at zero any unsaved change is
 * saved and the notification removed. onCreate must run before any receiver fires or any broadcast
 * is sent, since it sets the broadcast manager and registers the receivers.
 */
package com.rennelin.dennycaknanmp3terbaru;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs as both a started and a bound service, and the binder wraps this instance. All helper
 * results arrive on receivers registered with LocalBroadcastManager in onCreate. The state fields
 * below are therefore read and written both from those callbacks and from calls made through the
 * binder or onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheListener {
    /**
     * Capacity passed to every AudioCacheMap this service creates, and returned by getCacheSize.
     */
    private static final int CacheSize = 1024;
    /**
     * One id serves both startForeground and the progress updates, so each progress notify
     * replaces the foreground notification instead of adding a second one.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = R.id.audio_download_notification;
    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * Preference key prefix, followed by a cache file name, that marks the file as already merged
     * or missing; mergeAndDeleteCache skips any name marked this way.
     */
    private static final String PREFS_NOTFOUND = "notfound_";
    /**
     * Maps by cache file name, static so they outlive a service instance. putCacheMap creates the
     * table lazily, and it is null until the first put. A ConcurrentHashMap rejects null keys and
     * values, which is why putCacheMap removes the entry instead of storing null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Set in onCreate; every broadcast method and every receiver registration depends on it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Map for currentFilename, which all item methods read and write. It is replaced by
     * switchCache and by a merge-and-delete load, and it is null after onDestroy.
     */
    private AudioCacheMap cache;
    /**
     * Name the current map is registered and saved under; an empty string means the map has no
     * file yet.
     */
    private String currentFilename;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight, empty when there is none. startSaver refuses a second save of
     * the same name, and the saver receiver only reacts to results that match this name.
     */
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Plays the same role as savingFilename for loads started by startLoader; merge-and-delete
     * loads never set it.
     */
    private String loadingFilename;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * A name to load once the running save ends. The saver receiver starts its loader after SAVED,
     * CANCELLED or ERROR, and startLoader clears it when it starts that same name.
     */
    private String pendingFilename;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Wall-clock times compared by hasUnsavedChanges. lastChangeTime moves on each status change
     * and after each completed load or merge; lastSaveTime moves only when a matching SAVED
     * arrives.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Number of downloads started since the service last left the foreground. Each
     * startForegroundNotification call adds one, and each result for a download tracked here
     * subtracts one, clamped at zero.
     */
    private int foregroundCount;
    /**
     * Keys of downloads started or seen downloading here whose result has not come in yet. It is
     * set back to null whenever it empties, so null means none pending.
     */
    private Set<String> pendingDownloads;

    private AudioCacheListener.AudioCacheStatusListener externalListener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    static int getCacheSize() {
        return CacheSize;
    }

    /**
     * Counts the start before calling startForeground, so the counter matches the number of later
     * results that will lower it. Calling startForeground again with the same id while already in
     * the foreground only replaces the notification.
     */
    private void startForegroundNotification(Notification notification) {
        this.foregroundCount++;
        startForeground(FOREGROUND_NOTIFICATION_ID, notification);
    }

    /**
     * Registers a map under a file name, or drops the entry when the map is null. A null or empty
     * name is ignored, so such a name never reaches the table.
     */
    public static void putCacheMap(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cache != null) {
                cacheMaps.put(filename, cache);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name or before anything has been registered; callers read null as
     * "no map yet".
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    /**
     * Stores the not-found mark for one file name using apply. apply updates the in-memory
     * preferences at once and writes to disk in the background, so a following mergeAndDeleteCache
     * already sees the mark.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREFS_NOTFOUND + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A result with MERGE_AND_DELETE set belongs to
     * mergeAndDeleteCache and folds another cache file into the current map. Any other result
     * belongs to startLoader and is matched against currentFilename or loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.exampledev.dennycaknanmp3terbaru.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.exampledev.dennycaknanmp3terbaru.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge path: the loaded map of another file becomes the current map, with the
                    // old current map merged into it.
                    if (intent.getBooleanExtra("com.exampledev.dennycaknanmp3terbaru.extra.MERGE_AND_DELETE", false)) {
                        boolean success = false;
                        // A file that is current now is not merged into itself; success then stays
                        // false and nothing is broadcast.
                        if (!filename.equals(AudioCacheService.this.currentFilename)) {
                            AudioCacheMap otherMap = AudioCacheService.getCacheMap(filename);
                            if (otherMap != null) {
                                // The loaded map takes this service's listeners, so its later
                                // status changes and deletions report here.
                                otherMap.deleteListener = AudioCacheService.this.deleteListener;
                                otherMap.statusListener = AudioCacheService.this.statusListener;
                                // Skipped when the current map is the same object or is null, so a
                                // map is never merged into itself.
                                if (otherMap != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                    otherMap.mergeFrom(AudioCacheService.this.cache);
                                }
                                // From here on the merged map stands for currentFilename, and it
                                // replaces the old map in the static table as well.
                                AudioCacheService.this.cache = otherMap;
                                AudioCacheService.putCacheMap(AudioCacheService.this.currentFilename, AudioCacheService.this.cache);
                                // The merged file is deleted in the background and its result is
                                // not awaited. The not-found mark and the table removal below make
                                // later merge requests skip this name.
                                File file = AudioCacheService.this.getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onFinished(boolean success) {
                                            // the outcome of deleting the merged cache file is ignored
                                        }
                                    }).execute(path);
                                }
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(filename);
                                }
                                success = true;
                            }
                        }
                        // Marks the merge as a change so the next saveCacheIfChanged writes the
                        // merged map, then reports LOADED with the merged file's name.
                        if (success) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                        return;
                    }
                    // A normal load only counts if its file is still current. A result for a name
                    // the service has switched away from is dropped, and loadingFilename is left
                    // as it was.
                    if (filename.equals(AudioCacheService.this.currentFilename)) {
                        // switchCache takes the map registered under this name and, with merge
                        // true, folds the current map into it, so items set while the load ran are
                        // kept.
                        AudioCacheService.this.switchCache(filename, true);
                        if (filename.equals(AudioCacheService.this.pendingFilename)) {
                            AudioCacheService.this.pendingFilename = "";
                        }
                        // Setting lastChangeTime after a load makes hasUnsavedChanges true, so the
                        // merged map is written by the next save even if nothing else changes.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
                return;
            }
            // Cancel, not-found and error results are only reported for the load this service is
            // waiting on; results for other names pass silently.
            if ("com.exampledev.dennycaknanmp3terbaru.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.exampledev.dennycaknanmp3terbaru.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
                return;
            }
            if ("com.exampledev.dennycaknanmp3terbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.exampledev.dennycaknanmp3terbaru.extra.FILENAME");
                // A merge source that does not exist is marked so mergeAndDeleteCache will not try
                // it again, and no broadcast is sent for it.
                if (intent.getBooleanExtra("com.exampledev.dennycaknanmp3terbaru.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
                return;
            }
            if ("com.exampledev.dennycaknanmp3terbaru.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.exampledev.dennycaknanmp3terbaru.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.exampledev.dennycaknanmp3terbaru.extra.MERGE_AND_DELETE", false);
                // Errors from a merge-and-delete load are dropped without any broadcast.
                if (!mergeAndDelete && filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the save named in savingFilename. Each of the three
     * outcomes reports, clears savingFilename and then starts any pending load, so a load waiting
     * on the save runs whether the save succeeded or not.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.exampledev.dennycaknanmp3terbaru.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.exampledev.dennycaknanmp3terbaru.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // Only SAVED moves lastSaveTime; a cancelled or failed save leaves
                    // hasUnsavedChanges true.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    // broadcastSaved reads savingFilename for its FILENAME extra, so it has to run
                    // before the name is cleared on the next line.
                    AudioCacheService.this.broadcastSaved();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
                return;
            }
            if ("com.exampledev.dennycaknanmp3terbaru.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.exampledev.dennycaknanmp3terbaru.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
                return;
            }
            if ("com.exampledev.dennycaknanmp3terbaru.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.exampledev.dennycaknanmp3terbaru.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. target is the cache file the download was requested for. An
     * event is applied to the current map when target is the current file, or when the current map
     * already holds the key, so a download started for an earlier cache still updates a matching
     * item.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String target = intent.getStringExtra("com.exampledev.dennycaknanmp3terbaru.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = target != null && target.equals(AudioCacheService.this.currentFilename);
            if ("com.exampledev.dennycaknanmp3terbaru.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fileUri = intent.getStringExtra("com.exampledev.dennycaknanmp3terbaru.extra.FROM_URI");
                // DOWNLOADING adds the key to pendingDownloads; the set ignores a key that
                // downloadWithOptions already added.
                if (fileUri != null && fileUri.length() > 0 && (isCurrentCache || AudioCacheService.this.cache.hasItem(fileUri))) {
                    String toFile = intent.getStringExtra("com.exampledev.dennycaknanmp3terbaru.extra.TO_PATH");
                    AudioCacheService.this.cache.setStatus(fileUri, CacheItem.CacheItemStatus.DOWNLOADING);
                    AudioCacheService.this.addPendingDownload(fileUri);
                    AudioCacheService.this.broadcastDownloading(fileUri, toFile);
                }
            }
            if ("com.exampledev.dennycaknanmp3terbaru.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fileUri = intent.getStringExtra("com.exampledev.dennycaknanmp3terbaru.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (isCurrentCache || AudioCacheService.this.cache.hasItem(fileUri)) {
                        String toFile = intent.getStringExtra("com.exampledev.dennycaknanmp3terbaru.extra.TO_PATH");
                        // The flag is set here when a file arrives and is cleared by deleteItem
                        // when the file is removed; the status becomes DOWNLOADED.
                        AudioCacheService.this.cache.setFlag(fileUri, true);
                        AudioCacheService.this.cache.setStatus(fileUri, CacheItem.CacheItemStatus.DOWNLOADED);
                        // With AUTOPLAY, the caller's PendingIntent is fired as soon as the file
                        // is in place; a PendingIntent that has been cancelled is ignored.
                        if (intent.getBooleanExtra("com.exampledev.dennycaknanmp3terbaru.extra.AUTOPLAY", false)) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.exampledev.dennycaknanmp3terbaru.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // isPending has to be read before the key is removed below, because the
                        // removal makes isQueued return false.
                        boolean isPending = isCurrentCache || AudioCacheService.this.isQueued(fileUri);
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fileUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fileUri, toFile);
                        // Worked case: two started downloads give foregroundCount 2. The first
                        // result leaves 1 and the notification stays. The second brings it to 0,
                        // which saves any unsaved change and calls stopForeground(true) to remove
                        // the notification.
                        if (isPending) {
                            AudioCacheService.this.foregroundCount--;
                            if (AudioCacheService.this.foregroundCount <= 0) {
                                AudioCacheService.this.foregroundCount = 0;
                                AudioCacheService.this.saveCacheIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // A download requested for another cache file is handed to AudioCacheUpdater
                    // with SET_DOWNLOADED, to record it against that file even though it is not
                    // loaded here. The updater's broadcasts are handled by
                    // AudioCacheUpdaterReceiver.
                    if (!isCurrentCache) {
                        String toFile = intent.getStringExtra("com.exampledev.dennycaknanmp3terbaru.extra.TO_PATH");
                        if (target != null && !target.isEmpty() && fileUri != null && !fileUri.isEmpty() && toFile != null && !toFile.isEmpty()) {
                            Intent updaterIntent = new Intent("com.exampledev.dennycaknanmp3terbaru.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras, AUTOPLAY and AUTOPLAY_INTENT included,
                                // are copied first, and the updater's own keys are then written on
                                // top.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.exampledev.dennycaknanmp3terbaru.extra.AUDIO_CACHE_FILENAME", target);
                            updaterIntent.putExtra("com.exampledev.dennycaknanmp3terbaru.extra.KEY", fileUri);
                            updaterIntent.putExtra("com.exampledev.dennycaknanmp3terbaru.extra.PATH", toFile);
                            // Started as a foreground service, so on Android O and later that
                            // service has to call startForeground shortly after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }
            if ("com.exampledev.dennycaknanmp3terbaru.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUri = intent.getStringExtra("com.exampledev.dennycaknanmp3terbaru.extra.FROM_URI");
                // PROGRESS only updates the notification; item status and the counter are left
                // alone.
                if (fileUri != null && fileUri.length() > 0 && (isCurrentCache || AudioCacheService.this.cache.hasItem(fileUri))) {
                    long bytesDownloaded = intent.getLongExtra("com.exampledev.dennycaknanmp3terbaru.extra.PROGRESS_BYTES", 0L);
                    long bytesTotal = intent.getLongExtra("com.exampledev.dennycaknanmp3terbaru.extra.TOTAL_BYTES", 0L);
                    String toFile = intent.getStringExtra("com.exampledev.dennycaknanmp3terbaru.extra.TO_PATH");
                    // The notification text is the last path segment. For example,
                    // '/sdcard/cache/a1.mp3' gives 'a1.mp3', a path with only backslashes is cut
                    // at the last backslash, and a bare name is kept whole. A null path leaves the
                    // text empty.
                    String filename = "";
                    if (toFile != null) {
                        filename = toFile;
                        int i = toFile.lastIndexOf('/');
                        if (i < 0) {
                            i = toFile.lastIndexOf('\\');
                        }
                        if (i >= 0) {
                            filename = toFile.substring(i + 1);
                        }
                    }
                    // The shared builder keeps its title and icon, and only the text and progress
                    // change here. Calling notify with the foreground id updates that notification
                    // in place. Both byte counts are cast to int for setProgress.
                    Notification n = AudioCacheService.this.getNotificationBuilder().setContentText(filename).setProgress((int) bytesTotal, (int) bytesDownloaded, false).build();
                    AudioCacheService.this.notificationManager.notify(FOREGROUND_NOTIFICATION_ID, n);
                }
                return;
            }
            if ("com.exampledev.dennycaknanmp3terbaru.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("com.exampledev.dennycaknanmp3terbaru.extra.FROM_URI");
                // CANCELLED and ERROR set the item status, then release the foreground slot only
                // for a download that is current or tracked here.
                if (fileUri != null && fileUri.length() > 0 && (isCurrentCache || AudioCacheService.this.cache.hasItem(fileUri))) {
                    AudioCacheService.this.cache.setStatus(fileUri, CacheItem.CacheItemStatus.CANCELLED);
                    if (isCurrentCache || AudioCacheService.this.isQueued(fileUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fileUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.foregroundCount--;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveCacheIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.exampledev.dennycaknanmp3terbaru.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("com.exampledev.dennycaknanmp3terbaru.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && (isCurrentCache || AudioCacheService.this.cache.hasItem(fileUri))) {
                    AudioCacheService.this.cache.setStatus(fileUri, CacheItem.CacheItemStatus.ERROR);
                    String text = intent.getStringExtra("com.exampledev.dennycaknanmp3terbaru.extra.ERROR_MESSAGE");
                    // A message from the downloader is sent in ERROR_MESSAGE with the key in FILE.
                    // Without one, a generic ERROR with an empty FILE is sent.
                    if (text != null && text.length() > 0) {
                        AudioCacheService.this.broadcastErrorMessage(fileUri, text);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    if (isCurrentCache || AudioCacheService.this.isQueued(fileUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fileUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.foregroundCount--;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveCacheIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that were recorded against another cache
     * file. The key arrives in KEY and the path in PATH, and only keys still in pendingDownloads
     * lower foregroundCount.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.exampledev.dennycaknanmp3terbaru.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fileUri = intent.getStringExtra("com.exampledev.dennycaknanmp3terbaru.extra.KEY");
                if (fileUri != null && fileUri.length() > 0) {
                    String toFile = intent.getStringExtra("com.exampledev.dennycaknanmp3terbaru.extra.PATH");
                    // AUTOPLAY is honoured on an updater result the same way it is on a downloader
                    // result.
                    if (intent.getBooleanExtra("com.exampledev.dennycaknanmp3terbaru.extra.AUTOPLAY", false)) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.exampledev.dennycaknanmp3terbaru.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A key still queued here ends its download: it is removed, reported and
                    // counted down before the method returns. A key that is not queued is still
                    // reported as DOWNLOADED below.
                    if (AudioCacheService.this.isQueued(fileUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fileUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fileUri, toFile);
                        AudioCacheService.this.foregroundCount--;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveCacheIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                        return;
                    }
                    AudioCacheService.this.broadcastDownloaded(fileUri, toFile);
                }
                return;
            }
            if ("com.exampledev.dennycaknanmp3terbaru.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("com.exampledev.dennycaknanmp3terbaru.extra.KEY");
                if (fileUri != null && fileUri.length() > 0) {
                    // Cancelled and failed updates send no broadcast of their own; they only
                    // release the key and the foreground slot.
                    if (AudioCacheService.this.isQueued(fileUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fileUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.foregroundCount--;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveCacheIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.exampledev.dennycaknanmp3terbaru.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("com.exampledev.dennycaknanmp3terbaru.extra.KEY");
                if (fileUri != null && fileUri.length() > 0) {
                    if (AudioCacheService.this.isQueued(fileUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fileUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.foregroundCount--;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveCacheIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Field initializers run before this body, so deleteListener is already set when the first map
     * is made; statusListener is attached later, in onCreate. The empty names let equals checks
     * run without null tests.
     */
    public AudioCacheService() {
        this.currentFilename = "";
        this.pendingFilename = "";
        this.cache = new AudioCacheMap(CacheSize, this.deleteListener);
    }

    /**
     * Makes filename current. With no map registered for it, a new empty map is registered and its
     * loader started, and the loaded data comes back through AudioCacheLoaderReceiver. With a map
     * present, that map is reused and, when merge is true, the old current map is merged into it.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap newCache = getCacheMap(filename);
        if (newCache == null) {
            this.cache = new AudioCacheMap(CacheSize, this.deleteListener);
            this.cache.statusListener = this.statusListener;
            putCacheMap(filename, this.cache);
            startLoader(filename);
        } else {
            // A map from the static table may carry no listeners, since onDestroy clears them, so
            // both are set again before the map is used.
            newCache.deleteListener = this.deleteListener;
            newCache.statusListener = this.statusListener;
            if (merge && this.cache != null && newCache != this.cache) {
                newCache.mergeFrom(this.cache);
            }
            this.cache = newCache;
        }
        this.currentFilename = filename;
    }

    /**
     * True when a change is newer than the last confirmed save. A change at 2000 ms after a save
     * at 1500 ms gives true; equal times give false.
     */
    private boolean hasUnsavedChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Saves the current map under currentFilename. startSaver ignores an empty name, so a map
     * without a file is not written from here.
     */
    private void saveCacheIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(this.currentFilename, this.cache);
        }
    }

    /**
     * Built once and reused by the foreground start and by every progress update. The channel id
     * matches the one created in onCreate, and only-alert-once keeps progress updates from
     * alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Starts or refreshes the foreground notification with empty text, counting one more download.
     */
    private void startForegroundNotification() {
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
    }

    /**
     * Starts AudioCacheLoader for filename unless that name is already loading. loadingFilename is
     * set before startService so that a duplicate request is refused, and the result is matched in
     * AudioCacheLoaderReceiver.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(this.loadingFilename)) {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("com.exampledev.dennycaknanmp3terbaru.extra.FILENAME", filename);
                this.loadingFilename = filename;
                startService(i);
                if (filename.equals(this.pendingFilename)) {
                    this.pendingFilename = "";
                }
            }
        }
    }

    /**
     * Registers data under filename in the static table, then starts AudioCacheSaver for that
     * name, so the map can be found by name through getCacheMap. A save of the same name that is
     * already running makes this call do nothing.
     */
    private void startSaver(String filename, AudioCacheMap data) {
        if (filename != null && filename.length() > 0 && data != null) {
            if (!filename.equals(this.savingFilename)) {
                Intent i = new Intent(this, AudioCacheSaver.class);
                putCacheMap(filename, data);
                i.putExtra("com.exampledev.dennycaknanmp3terbaru.extra.FILENAME", filename);
                this.savingFilename = filename;
                ContextCompat.startForegroundService(this, i);
            }
        }
    }

    private void saveCache(String filename) {
        if (filename != null && filename.length() > 0) {
            startSaver(filename, this.cache);
        }
    }

    /**
     * Switches the service to another cache file, and filename must not be null. The same name
     * returns at once. With a current file set, its map is registered and saved first, then the
     * switch runs without merging, so the two files stay separate. Without a current file, the
     * switch merges, so items gathered before any file was chosen go into the new file's map.
     */
    public final void setCurrentFilename(String filename) {
        if (filename.length() > 0) {
            if (this.cache != null) {
                if (filename.equals(this.currentFilename)) {
                    return;
                }
                if (this.currentFilename != null && this.currentFilename.length() > 0) {
                    putCacheMap(this.currentFilename, this.cache);
                    saveCache(this.currentFilename);
                    switchCache(filename, false);
                    return;
                }
            }
            switchCache(filename, true);
        }
    }

    /**
     * Asks AudioCacheLoader to load another file with MERGE_AND_DELETE, and
     * AudioCacheLoaderReceiver then folds that file into the current map. Names marked not found
     * and the current file are skipped. loadingFilename is not touched, so this can run alongside
     * a normal load.
     */
    public final void mergeAndDeleteCache(String filename) {
        if (filename.length() > 0) {
            boolean notfound = false;
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                notfound = prefs.getBoolean(PREFS_NOTFOUND + filename, false);
            }
            if (!notfound) {
                if (!filename.equals(this.currentFilename)) {
                    Intent i = new Intent(this, AudioCacheLoader.class);
                    i.putExtra("com.exampledev.dennycaknanmp3terbaru.extra.FILENAME", filename);
                    i.putExtra("com.exampledev.dennycaknanmp3terbaru.extra.MERGE_AND_DELETE", true);
                    startService(i);
                }
            }
        }
    }

    /**
     * Creates the set on demand, in line with the rule that an empty set is kept as null.
     */
    private void addPendingDownload(String fileUri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(fileUri);
    }

    /**
     * False for a null key or when nothing is pending.
     */
    final boolean isQueued(String fileUri) {
        return this.pendingDownloads != null && fileUri != null && this.pendingDownloads.contains(fileUri);
    }

    /**
     * Requests a download of fileUri into the cache directory and returns whether the request was
     * taken. A key that is already queued returns true with nothing new started. Unless
     * overwriteCache is set, a cached key whose file still exists is marked READY and reported as
     * ALREADY_IN_CACHE, while a cached key whose file is gone is downloaded again. No network
     * returns false without touching the status, and a null map or empty key also returns false.
     */
    public final boolean downloadWithOptions(final String fileUri, boolean overwriteCache, final boolean autoplay, final PendingIntent playIntent) {
        if (isQueued(fileUri)) {
            return true;
        }
        if (this.cache != null && fileUri != null && fileUri.length() > 0) {
            if (!overwriteCache && this.cache.isCached(fileUri)) {
                final String file = this.cache.getPath(fileUri);
                final File fileObject = new File(file);
                if (fileObject.exists()) {
                    this.cache.setStatus(fileUri, CacheItem.CacheItemStatus.READY);
                    broadcastAlreadyInCache(fileUri, file);
                    return true;
                }
            }
            if (!NetworkChecker.isConnected()) {
                return false;
            }
            // The status goes to QUEUED and the path is fixed before the downloader starts, so
            // TO_PATH below carries the newly generated path.
            this.cache.setStatus(fileUri, CacheItem.CacheItemStatus.QUEUED);
            File dir = new File(this.cache.getDirectory());
            dir.mkdirs();
            final String filename = this.cache.generatePath(fileUri);
            this.cache.setPath(fileUri, filename);
            Intent i = new Intent(this, FileDownloader.class);
            i.putExtra("com.exampledev.dennycaknanmp3terbaru.extra.FROM_URI", fileUri);
            i.putExtra("com.exampledev.dennycaknanmp3terbaru.extra.TO_PATH", this.cache.getPath(fileUri));
            i.putExtra("com.exampledev.dennycaknanmp3terbaru.extra.ACCEPT_HEADER", "audio/*");
            i.putExtra("com.exampledev.dennycaknanmp3terbaru.extra.AUTOPLAY", autoplay);
            // AUDIO_CACHE_FILENAME records which cache asked, so FileDownloaderReceiver can tell a
            // result for the current file from one for a file switched away from.
            i.putExtra("com.exampledev.dennycaknanmp3terbaru.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
            i.putExtra("com.exampledev.dennycaknanmp3terbaru.extra.TIMESTAMP", System.currentTimeMillis());
            if (playIntent != null) {
                i.putExtra("com.exampledev.dennycaknanmp3terbaru.extra.AUTOPLAY_INTENT", playIntent);
            }
            // The downloader always gets OVERWRITE false; overwriteCache only decides whether the
            // cache check above is skipped. text/html is sent as an unacceptable type for the
            // download.
            i.putExtra("com.exampledev.dennycaknanmp3terbaru.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            i.putStringArrayListExtra("com.exampledev.dennycaknanmp3terbaru.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            // Only a started download raises foregroundCount; its result lowers it again.
            startForegroundNotification();
            startService(i);
            // The key is added right after startService. The downloader's results come back by
            // broadcast later, so the key is in the set before they are handled.
            addPendingDownload(fileUri);
            return true;
        }
        return false;
    }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    public final boolean downloadItem(String fileUri) {
        return downloadWithOptions(fileUri, false, false, null);
    }

    /**
     * Sends CANCEL to FileDownloader only for a QUEUED or DOWNLOADING item. Nothing changes here:
     * the status, the pending set and the counter are left to the handler of the downloader's
     * CANCELLED result.
     */
    public final void cancelDownload(String fileUri) {
        if (this.cache != null && fileUri != null && fileUri.length() > 0) {
            CacheItem.CacheItemStatus status = this.cache.getStatus(fileUri);
            if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING) {
                Intent intent = new Intent("com.exampledev.dennycaknanmp3terbaru.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.exampledev.dennycaknanmp3terbaru.extra.FROM_URI", fileUri);
                intent.putExtra("com.exampledev.dennycaknanmp3terbaru.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.exampledev.dennycaknanmp3terbaru.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the key is cached, even though deleting an existing file finishes
     * later in the background. The result then arrives as DELETED, or as ERROR with a message. A
     * file that is already gone is unflagged at once with no broadcast.
     */
    public final boolean deleteItem(final String fileUri) {
        if (this.cache == null || fileUri == null || fileUri.length() <= 0) {
            return false;
        }
        if (this.cache.isCached(fileUri)) {
            final String file = this.cache.getPath(fileUri);
            // An empty stored path returns true with the flag and status left as they were.
            if (file != null && file.length() > 0) {
                final File fileObject = new File(file);
                if (fileObject.exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onFinished(boolean success) {
                            // The callback reads cache when it runs, so after a cache switch the
                            // flag and status are set on whichever map is current at that time.
                            if (success) {
                                AudioCacheService.this.cache.setFlag(fileUri, false);
                                AudioCacheService.this.cache.setStatus(fileUri, CacheItem.CacheItemStatus.READY);
                                AudioCacheService.this.broadcastDeleted(fileUri, file);
                            } else {
                                AudioCacheService.this.broadcastErrorMessage(fileUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, file));
                            }
                        }
                    }).execute(file);
                    return true;
                } else {
                    this.cache.setFlag(fileUri, false);
                    this.cache.setStatus(fileUri, CacheItem.CacheItemStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Each accessor falls back to an empty result when there is no map, as after onDestroy:
     * CacheItem.empty() for items and an empty string for text.
     */
    public final CacheItem getItem(String fileUri) {
        return this.cache != null ? this.cache.getItem(fileUri) : CacheItem.empty();
    }

    public final boolean hasItem(String fileUri) {
        return this.cache != null && this.cache.hasItem(fileUri);
    }

    public final boolean isItemCached(String fileUri) {
        return this.cache != null && this.cache.isCached(fileUri);
    }

    public final String getItemPath(String fileUri) {
        return this.cache != null ? this.cache.getPath(fileUri) : "";
    }

    public final String getItemName(String fileUri) {
        return this.cache != null ? this.cache.getName(fileUri) : "";
    }

    public final String getCacheDirectory() {
        return this.cache != null ? this.cache.getDirectory() : "";
    }

    /**
     * The setters do nothing when there is no map.
     */
    public final void setItemStatus(String fileUri, CacheItem.CacheItemStatus status) {
        if (this.cache != null) {
            this.cache.setStatus(fileUri, status);
        }
    }

    public final void setItemSize(String fileUri, int size) {
        if (this.cache != null) {
            this.cache.setSize(fileUri, size);
        }
    }

    public final void setItemSizeAndStatus(String fileUri, int size, CacheItem.CacheItemStatus status) {
        if (this.cache != null) {
            this.cache.setSizeAndStatus(fileUri, size, status);
        }
    }

    public final void setItemFlag(String fileUri, boolean flag) {
        if (this.cache != null) {
            this.cache.setFlag(fileUri, flag);
        }
    }

    /**
     * Every AudioCache broadcast carries CATEGORY_DEFAULT. An intent only matches a filter that
     * lists all of its categories, so listeners must add CATEGORY_DEFAULT to their filters.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.exampledev.dennycaknanmp3terbaru.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev.dennycaknanmp3terbaru.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.exampledev.dennycaknanmp3terbaru.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev.dennycaknanmp3terbaru.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.exampledev.dennycaknanmp3terbaru.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev.dennycaknanmp3terbaru.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.exampledev.dennycaknanmp3terbaru.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev.dennycaknanmp3terbaru.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.exampledev.dennycaknanmp3terbaru.extra.FILE", key);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fileUri, String toFile) {
        Intent intent = new Intent();
        intent.setAction("com.exampledev.dennycaknanmp3terbaru.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev.dennycaknanmp3terbaru.extra.FROM_URI", fileUri);
        intent.putExtra("com.exampledev.dennycaknanmp3terbaru.extra.TO_PATH", toFile);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fileUri, String toFile) {
        Intent intent = new Intent();
        intent.setAction("com.exampledev.dennycaknanmp3terbaru.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev.dennycaknanmp3terbaru.extra.FROM_URI", fileUri);
        intent.putExtra("com.exampledev.dennycaknanmp3terbaru.extra.TO_PATH", toFile);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fileUri, String toFile) {
        Intent intent = new Intent();
        intent.setAction("com.exampledev.dennycaknanmp3terbaru.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev.dennycaknanmp3terbaru.extra.FROM_URI", fileUri);
        intent.putExtra("com.exampledev.dennycaknanmp3terbaru.extra.TO_PATH", toFile);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the status as the enum constant name in STATUS, and the key in FILE rather than in
     * FROM_URI as the download broadcasts do.
     */
    private void broadcastStatusChange(String fileUri, CacheItem.CacheItemStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.exampledev.dennycaknanmp3terbaru.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev.dennycaknanmp3terbaru.extra.STATUS", status.name());
        intent.putExtra("com.exampledev.dennycaknanmp3terbaru.extra.FILE", fileUri);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved() {
        Intent intent = new Intent();
        intent.setAction("com.exampledev.dennycaknanmp3terbaru.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev.dennycaknanmp3terbaru.extra.FILENAME", this.savingFilename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.exampledev.dennycaknanmp3terbaru.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev.dennycaknanmp3terbaru.extra.FROM_URI", key);
        intent.putExtra("com.exampledev.dennycaknanmp3terbaru.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Given to every map this service creates or adopts. It reports the map's file deletions as
     * DELETED, or as ERROR with a message naming the path.
     */
    private AudioCacheMap.AudioCacheDeleteListener deleteListener = new AudioCacheMap.AudioCacheDeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Attached to the current map. Each status change marks the map unsaved, is broadcast as
     * STATUS_CHANGE, and is passed on to externalListener when one is set.
     */
    private AudioCacheListener.AudioCacheStatusListener statusListener = new AudioCacheListener.AudioCacheStatusListener() {
        @Override
        public final void onStatusChanged(String fileUri, CacheItem.CacheItemStatus status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(fileUri, status);
            if (AudioCacheService.this.externalListener != null) {
                AudioCacheService.this.externalListener.onStatusChanged(fileUri, status);
            }
        }
    };

    /**
     * Each bind gets a new binder that wraps this service, so clients call its public methods
     * directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new AudioCacheBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind instead of onBind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // NetworkChecker gets its context here, before downloadWithOptions calls isConnected.
        NetworkChecker.setContext(this);

        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on, and the id matches the one in
        // getNotificationBuilder. The channel plays no sound and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // The map made by the constructor is kept; a new one is made only if it is missing or is
        // AudioCacheMap.EMPTY_MAP.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY_MAP) {
            this.cache = new AudioCacheMap(CacheSize, this.deleteListener);
        }
        // Status changes reach statusListener only once it is attached here.
        this.cache.statusListener = this.statusListener;

        // Each receiver is registered once per instance, guarded by its null field, and its
        // in-flight name is reset at the same point.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.exampledev.dennycaknanmp3terbaru.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.exampledev.dennycaknanmp3terbaru.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.exampledev.dennycaknanmp3terbaru.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.exampledev.dennycaknanmp3terbaru.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.exampledev.dennycaknanmp3terbaru.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
        }
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.exampledev.dennycaknanmp3terbaru.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.exampledev.dennycaknanmp3terbaru.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.exampledev.dennycaknanmp3terbaru.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            this.broadcastManager.registerReceiver(this.saverReceiver, filter);
            this.savingFilename = "";
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.exampledev.dennycaknanmp3terbaru.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.exampledev.dennycaknanmp3terbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.exampledev.dennycaknanmp3terbaru.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.exampledev.dennycaknanmp3terbaru.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
            this.loadingFilename = "";
        }
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.exampledev.dennycaknanmp3terbaru.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.exampledev.dennycaknanmp3terbaru.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.exampledev.dennycaknanmp3terbaru.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
        }
    }

    /**
     * Receivers are removed first, so no result is handled once teardown starts. The final save
     * then starts AudioCacheSaver, whose result this instance will not see. The map stays in the
     * static table, and its listeners are cleared so it no longer calls into this service.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        saveCacheIfChanged();
        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Dispatches started commands by action, and both the intent and its action must be non-null.
     * START only makes sure the service is created. SAVE_CACHE and LOAD_CACHE use FILENAME, or the
     * current file when it is empty. SET_ITEM is accepted and does nothing, and DOWNLOAD and
     * DELETE pass FROM_URI and their options to the public methods. Unknown actions are ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.exampledev.dennycaknanmp3terbaru.AudioCache.action.START")) {
            if (action.equals("com.exampledev.dennycaknanmp3terbaru.AudioCache.action.SAVE_CACHE")) {
                String savename = intent.getStringExtra("com.exampledev.dennycaknanmp3terbaru.extra.FILENAME");
                if ((savename == null || savename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                    savename = this.currentFilename;
                }
                // With ONLY_IF_CHANGED the save runs only when hasUnsavedChanges is true; without
                // it, the save always runs.
                boolean onlyIfChanged = intent.getBooleanExtra("com.exampledev.dennycaknanmp3terbaru.extra.ONLY_IF_CHANGED", false);
                if (!onlyIfChanged || hasUnsavedChanges()) {
                    saveCache(savename);
                }
            } else if (action.equals("com.exampledev.dennycaknanmp3terbaru.AudioCache.action.LOAD_CACHE")) {
                String loadname = intent.getStringExtra("com.exampledev.dennycaknanmp3terbaru.extra.FILENAME");
                if ((loadname == null || loadname.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                    loadname = this.currentFilename;
                }
                startLoader(loadname);
            } else if (!action.equals("com.exampledev.dennycaknanmp3terbaru.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.exampledev.dennycaknanmp3terbaru.AudioCache.action.DOWNLOAD")) {
                    String fileUri = intent.getStringExtra("com.exampledev.dennycaknanmp3terbaru.extra.FROM_URI");
                    boolean overwriteCache = intent.getBooleanExtra("com.exampledev.dennycaknanmp3terbaru.extra.OVERWRITE", false);
                    boolean autoplay = intent.getBooleanExtra("com.exampledev.dennycaknanmp3terbaru.extra.AUTOPLAY", false);
                    PendingIntent playIntent = intent.getParcelableExtra("com.exampledev.dennycaknanmp3terbaru.extra.AUTOPLAY_INTENT");
                    downloadWithOptions(fileUri, overwriteCache, autoplay, playIntent);
                } else if (action.equals("com.exampledev.dennycaknanmp3terbaru.AudioCache.action.DELETE")) {
                    String fileUri = intent.getStringExtra("com.exampledev.dennycaknanmp3terbaru.extra.FROM_URI");
                    deleteItem(fileUri);
                }
            }
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }
}
