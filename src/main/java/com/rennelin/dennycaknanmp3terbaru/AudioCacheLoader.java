/*
 * Runs on IntentService's worker thread, one request at a time. The file name from the intent is
 * looked up in the app's private files dir and read into a fresh map. The outcome goes out as a
 * local broadcast whose action ends in the result word.
 */
package com.rennelin.dennycaknanmp3terbaru;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME from the app's files dir into a new AudioCacheMap,
 * registers it with AudioCacheService and broadcasts LOADED; FILE_NOT_FOUND when there is no
 * file and ERROR when it can't be read. FILENAME and MERGE_AND_DELETE go back with each reply.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.exampledev.dennycaknanmp3terbaru.extra.FILENAME");
        File file = getFileStreamPath(filename);
        String result = "LOADED";
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            // The capacity comes from AudioCacheService and no delete listener is set, so entries
            // evicted while reading are not reported.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
            try {
                map.read(file);
                // The map is registered only after a full read; on ERROR the partly filled map is
                // dropped.
                AudioCacheService.putCacheMap(filename, map);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent("com.exampledev.dennycaknanmp3terbaru.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.exampledev.dennycaknanmp3terbaru.extra.FILENAME", filename);
        // MERGE_AND_DELETE is echoed back unchanged, false when absent, so the reply's receiver
        // can act on the original request.
        reply.putExtra("com.exampledev.dennycaknanmp3terbaru.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.exampledev.dennycaknanmp3terbaru.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
