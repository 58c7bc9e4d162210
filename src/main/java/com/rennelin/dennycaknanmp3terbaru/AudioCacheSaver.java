/*
 * Each request runs on IntentService's worker thread. It looks up the map that AudioCacheService
 * holds under the given file name and writes it to the private file of that name. The outcome is
 * announced as a local broadcast carrying FILENAME back. The static helper that raises the
 * foreground notification is shared with AudioCacheUpdater, so both use the same notification id.
 */
package com.rennelin.dennycaknanmp3terbaru;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's files dir; SAVED, or ERROR
 * when there is no map or the write fails. Started with startForegroundService, so it goes to the
 * foreground on the "audio_cache" channel at once.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * The same id serves AudioCacheUpdater through startForegroundNotification, so only one such
     * notification shows at a time.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts service in the foreground with a quiet notification on AudioCacheService's channel.
     */
    static void startForegroundNotification(Service service) {
        service.startForeground(FOREGROUND_NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on every start, before the intent is queued. A service started with
        // startForegroundService must call startForeground promptly, even when earlier intents are
        // still waiting.
        startForegroundNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.exampledev.dennycaknanmp3terbaru.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        try {
            // A missing map takes the same ERROR path as a failed write.
            if (map == null) {
                throw new IOException("no cache map for " + filename);
            }
            // The file is overwritten whole from the map's current entries.
            map.write(getFileStreamPath(filename));
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.exampledev.dennycaknanmp3terbaru.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.exampledev.dennycaknanmp3terbaru.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
