/*
 * Runs one File.delete off the main thread and hands its boolean to the callback in onPostExecute,
 * which AsyncTask runs on the main thread.
 */
package com.rennelin.dennycaknanmp3terbaru;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path it is given in the background and reports on the main thread
 * whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onFinished(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used, and delete returns false when nothing was removed, for
        // example when the file was already missing.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        this.callback.onFinished(success);
    }
}
