/*
 * Each request runs on IntentService's worker thread and goes to the foreground first. A
 * SET_DOWNLOADED request picks a map for the cache file and marks the key downloaded at the given
 * path. It writes the whole map back and broadcasts the outcome. Any other action is dropped
 * without a reply.
 */
package com.rennelin.dennycaknanmp3terbaru;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which is not
 * the current one: in its registered map when there is one, else in the file read, else in a new
 * map, and writes the file. Replies SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR
 * with KEY. Started with startForegroundService, like AudioCacheSaver.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForegroundNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions return before any broadcast, so their senders hear nothing.
        if (!"com.exampledev.dennycaknanmp3terbaru.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.exampledev.dennycaknanmp3terbaru.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.exampledev.dennycaknanmp3terbaru.extra.KEY");
        String path = intent.getStringExtra("com.exampledev.dennycaknanmp3terbaru.extra.PATH");
        File file = getFileStreamPath(filename);
        Intent reply = new Intent("com.exampledev.dennycaknanmp3terbaru.AudioCacheUpdater.broadcast.SAVED");
        try {
            // A registered map is preferred, so its listeners see the change and memory and disk
            // stay the same. Reading a fresh copy would leave the registered map stale.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // A map made here is never registered; it only carries the change to disk.
                map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                // A missing file is not an error: the key starts a new, otherwise empty map.
                if (file.exists()) {
                    map.read(file);
                }
            }
            // Path and flag are set before the status, so a status listener that reacts to
            // DOWNLOADED already finds both.
            map.setPath(key, path);
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            // When the write fails on a registered map, the in-memory change stays even though
            // ERROR is sent.
            map.write(file);
            reply.putExtra("com.exampledev.dennycaknanmp3terbaru.extra.PATH", path);
            reply.putExtra("com.exampledev.dennycaknanmp3terbaru.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.exampledev.dennycaknanmp3terbaru.extra.AUTOPLAY", false));
            reply.putExtra("com.exampledev.dennycaknanmp3terbaru.extra.AUTOPLAY_INTENT",
                    (PendingIntent) intent.getParcelableExtra("com.exampledev.dennycaknanmp3terbaru.extra.AUTOPLAY_INTENT"));
        } catch (IOException e) {
            // The ERROR reply carries only KEY, since PATH and the autoplay extras are added only
            // after a good write.
            reply.setAction("com.exampledev.dennycaknanmp3terbaru.AudioCacheUpdater.broadcast.ERROR");
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.exampledev.dennycaknanmp3terbaru.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
