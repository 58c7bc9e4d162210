/*
 * Fetches the text with URL.openStream on AsyncTask's background thread and keeps the trimmed,
 * non-comment lines. It then reports through LoadCallback on the main thread, with onLoaded and
 * the entries or with onError, a message and one of two negative codes. doInBackground leaves url
 * and errorMessage in fields for onPostExecute to read.
 */
package com.rennelin.dennycaknanmp3terbaru;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a remote playlist, an M3U list with one entry a line, from its URL in the background and
 * answers on the main thread. Lines starting with '#' and blank lines are skipped.
 */
public class PlaylistDataLoader extends AsyncTask<String, Void, PlaylistData> {
    public interface LoadCallback {
        void onLoaded(PlaylistData playlistData);

        void onError(String message, int code);
    }

    /**
     * The two codes passed to onError: -1 when reading failed and -3 when the list held no
     * entries.
     */
    static final int ERROR_UNREADABLE = -1;
    static final int ERROR_EMPTY = -3;

    private final LoadCallback callback;
    private String url;
    private String errorMessage;

    public PlaylistDataLoader(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected PlaylistData doInBackground(String... urls) {
        this.url = urls[0];
        List<String> entries = new ArrayList<>();
        // The text is decoded as UTF-8 whatever charset the server states.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(this.url).openStream(), StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // Trimming first means an indented '#' line is skipped too, and a line of only
                // spaces counts as blank.
                line = line.trim();
                if (line.length() > 0 && !line.startsWith("#")) {
                    entries.add(line);
                }
            }
        } catch (IOException e) {
            this.errorMessage = "Unable to read " + this.url + ": " + e;
            // null tells onPostExecute that reading failed; any entries already read are dropped.
            return null;
        }
        return new PlaylistData(entries);
    }

    @Override
    protected void onPostExecute(PlaylistData playlistData) {
        if (playlistData == null) {
            this.callback.onError(this.errorMessage, ERROR_UNREADABLE);
        } else if (playlistData.entries.isEmpty()) {
            // A list that was read but held only comments or blank lines is reported as an error
            // too.
            this.callback.onError("No entry in " + this.url, ERROR_EMPTY);
        } else {
            this.callback.onLoaded(playlistData);
        }
    }
}
