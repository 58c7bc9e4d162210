/*
 * Cancellation is split across two threads. onStartCommand runs on the main thread and records
 * cancel times in cancelTimes, while onHandleIntent runs each download in turn on the worker
 * thread and checks isCancelled before connecting, after the response and after every read. A
 * download is stopped by any CANCEL for its URI whose time is at or after the download's own
 * TIMESTAMP, so a CANCEL must carry a time no earlier than the download it targets. The concurrent
 * map is the only state the two threads share, and every result goes out through broadcastManager.
 */
package com.rennelin.dennycaknanmp3terbaru;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IntentService that downloads FROM_URI into the file TO_PATH, one intent at a time, for
 * AudioCacheService. It tells of each download through local broadcasts: DOWNLOADING, PROGRESS now
 * and then, and at the end DOWNLOADED, ERROR or CANCELLED. An ERROR or CANCELLED download leaves no
 * file behind.
 */
public class FileDownloader extends IntentService {
    /**
     * Least time in milliseconds between two PROGRESS broadcasts of one download.
     */
    private static final long PROGRESS_INTERVAL = 500;

    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent. Every broadcast goes
     * through it, so only receivers registered with LocalBroadcastManager in this process see
     * them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * TIMESTAMP of the latest CANCEL for each URI. A download of that URI asked for at or before
     * that time is cancelled, whether it is running or still queued.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        // IntentService uses this name for its worker thread.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel must act on the main thread here: the worker thread is busy with the download it
        // is to stop, and would only see a queued CANCEL after that download ends.
        if (intent != null && "com.exampledev.dennycaknanmp3terbaru.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.exampledev.dennycaknanmp3terbaru.extra.FROM_URI");
            // A CANCEL without FROM_URI changes nothing.
            if (fromUri != null) {
                // A CANCEL without TIMESTAMP uses the current time, so it stops every download of
                // that URI asked for until now. A later CANCEL for the same URI replaces the
                // earlier time.
                this.cancelTimes.put(fromUri, intent.getLongExtra("com.exampledev.dennycaknanmp3terbaru.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // Every intent is passed on, CANCEL included, so IntentService still queues it and counts
        // its start; the worker thread then drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = this.cancelTimes.get(fromUri);
        // Equal times count as cancelled: a download with TIMESTAMP 1000 is stopped by a CANCEL at
        // 1000 or later, but not by one at 999. A download sent without TIMESTAMP reads 0, so any
        // CANCEL of its URI with a non-negative time stops it.
        return cancelTime != null && timestamp <= cancelTime;
    }

    /**
     * A broadcast of this service with the extras that name the download: FROM_URI, TO_PATH and
     * AUDIO_CACHE_FILENAME, taken from the download's intent.
     */
    private Intent newBroadcast(String action, Intent download) {
        Intent intent = new Intent(action);
        // A receiver's filter must list CATEGORY_DEFAULT, as AudioCacheServiceTest's filter does,
        // because every category on an intent has to appear in the filter for it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev.dennycaknanmp3terbaru.extra.FROM_URI", download.getStringExtra("com.exampledev.dennycaknanmp3terbaru.extra.FROM_URI"));
        intent.putExtra("com.exampledev.dennycaknanmp3terbaru.extra.TO_PATH", download.getStringExtra("com.exampledev.dennycaknanmp3terbaru.extra.TO_PATH"));
        intent.putExtra("com.exampledev.dennycaknanmp3terbaru.extra.AUDIO_CACHE_FILENAME", download.getStringExtra("com.exampledev.dennycaknanmp3terbaru.extra.AUDIO_CACHE_FILENAME"));
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL has done its work in onStartCommand.
        if (intent == null || "com.exampledev.dennycaknanmp3terbaru.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra("com.exampledev.dennycaknanmp3terbaru.extra.FROM_URI");
        // TO_PATH must be present, because new File throws NullPointerException for a null path.
        File file = new File(intent.getStringExtra("com.exampledev.dennycaknanmp3terbaru.extra.TO_PATH"));
        long timestamp = intent.getLongExtra("com.exampledev.dennycaknanmp3terbaru.extra.TIMESTAMP", 0L);
        // This first check means a download cancelled while it waited in the queue reports
        // CANCELLED without DOWNLOADING and never opens a connection.
        if (isCancelled(fromUri, timestamp)) {
            this.broadcastManager.sendBroadcast(newBroadcast("com.exampledev.dennycaknanmp3terbaru.FileDownloader.broadcast.CANCELLED", intent));
            return;
        }
        this.broadcastManager.sendBroadcast(newBroadcast("com.exampledev.dennycaknanmp3terbaru.FileDownloader.broadcast.DOWNLOADING", intent));
        String error = null;
        // Set only once the file is about to be opened, so on an HTTP or content-type error a file
        // that already existed at TO_PATH is left alone.
        boolean fileOpened = false;
        HttpURLConnection connection = null;
        try {
            // A malformed URI throws MalformedURLException, which is an IOException, so it ends as
            // ERROR.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.exampledev.dennycaknanmp3terbaru.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // This sends the request and reads the status line; the body is read only after the
            // status and type checks below pass.
            int code = connection.getResponseCode();
            // "text/html; charset=utf-8" is compared as "text/html".
            String type = connection.getContentType();
            // Locale.ROOT keeps the lowercasing the same under any default locale, so "Text/HTML"
            // matches an entry "text/html"; the list's own entries must already be lower case.
            String mimeType = type != null ? type.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
            ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.exampledev.dennycaknanmp3terbaru.extra.UNACCEPTABLE_MIME_TYPES");
            // Any status outside 200 to 299 is an error; for example, a 404 gives the message
            // "<uri>: HTTP 404".
            if (code < 200 || code >= 300) {
                error = fromUri + ": HTTP " + code;
            } else if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                error = fromUri + ": unacceptable content type " + type;
            } else if (!isCancelled(fromUri, timestamp)) {
                // The value is -1 when the server states no length, and that -1 goes out as
                // TOTAL_BYTES.
                long totalBytes = connection.getContentLength();
                long progressBytes = 0;
                long progressTime = SystemClock.elapsedRealtime();
                fileOpened = true;
                try (OutputStream out = new FileOutputStream(file); InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    int n;
                    // The cancel check follows each read, so a cancel ends the loop within one
                    // 8192-byte chunk of the next read returning; the chunk just read is not
                    // written.
                    while ((n = in.read(buffer)) != -1 && !isCancelled(fromUri, timestamp)) {
                        out.write(buffer, 0, n);
                        progressBytes += n;
                        // Progress is throttled by elapsed time. With an interval of 500, chunks
                        // at 0.2 s and 0.4 s send nothing and a chunk at 0.6 s sends the bytes so
                        // far. No final PROGRESS is sent; DOWNLOADED follows instead.
                        if (SystemClock.elapsedRealtime() - progressTime >= PROGRESS_INTERVAL) {
                            progressTime = SystemClock.elapsedRealtime();
                            Intent progress = newBroadcast("com.exampledev.dennycaknanmp3terbaru.FileDownloader.broadcast.PROGRESS", intent);
                            progress.putExtra("com.exampledev.dennycaknanmp3terbaru.extra.PROGRESS_BYTES", progressBytes);
                            progress.putExtra("com.exampledev.dennycaknanmp3terbaru.extra.TOTAL_BYTES", totalBytes);
                            this.broadcastManager.sendBroadcast(progress);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // This also catches FileOutputStream failing to open TO_PATH. The message holds the
            // URI and the exception's toString.
            error = fromUri + ": " + e;
        } finally {
            if (connection != null) {
                // Done in finally so the connection is released on success, on error and on cancel
                // alike.
                connection.disconnect();
            }
        }
        // A cancel that came while the download ran wins over an error, and its file goes too.
        boolean cancelled = isCancelled(fromUri, timestamp);
        if ((cancelled || error != null) && fileOpened) {
            // The result is ignored; a file that was never created simply stays absent.
            file.delete();
        }
        Intent result;
        // The checks run in a fixed order: cancelled first, then error, then success.
        if (cancelled) {
            result = newBroadcast("com.exampledev.dennycaknanmp3terbaru.FileDownloader.broadcast.CANCELLED", intent);
        } else if (error != null) {
            result = newBroadcast("com.exampledev.dennycaknanmp3terbaru.FileDownloader.broadcast.ERROR", intent);
            result.putExtra("com.exampledev.dennycaknanmp3terbaru.extra.ERROR_MESSAGE", error);
        } else {
            result = newBroadcast("com.exampledev.dennycaknanmp3terbaru.FileDownloader.broadcast.DOWNLOADED", intent);
            // AUTOPLAY and AUTOPLAY_INTENT are copied only on success. When the request lacks them
            // they default to false and null.
            result.putExtra("com.exampledev.dennycaknanmp3terbaru.extra.AUTOPLAY", intent.getBooleanExtra("com.exampledev.dennycaknanmp3terbaru.extra.AUTOPLAY", false));
            result.putExtra("com.exampledev.dennycaknanmp3terbaru.extra.AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra("com.exampledev.dennycaknanmp3terbaru.extra.AUTOPLAY_INTENT"));
        }
        this.broadcastManager.sendBroadcast(result);
    }
}
