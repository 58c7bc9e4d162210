/*
 * Plays one track at a time with a single MediaPlayer that is reused across PLAY requests and
 * freed in onDestroy. Playlist managers push the current playlist through static setters.
 */
package com.rennelin.dennycaknanmp3terbaru;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * The app's player. Action PLAY with a track's URI as the intent's data (a cached file or a URL)
 * plays it; the playlist managers tell it which playlist it belongs to.
 */
public class AudioService extends Service {
    static final String ACTION_PLAY = "com.rennelin.dennycaknanmp3terbaru.AudioService.action.PLAY";
    /**
     * Static and volatile, so a playlist set from another thread is visible here.
     */
    private static volatile Playlist playlist;
    private MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction()) && intent.getData() != null) {
            // The player is made once; its prepared listener starts playback as soon as
            // asynchronous preparation ends.
            if (this.player == null) {
                this.player = new MediaPlayer();
                this.player.setOnPreparedListener(MediaPlayer::start);
            }
            // reset is needed before setDataSource whenever the player already holds a source, so
            // a new request stops the previous track.
            this.player.reset();
            try {
                this.player.setDataSource(this, intent.getData());
                this.player.prepareAsync();
            } catch (IOException e) {
                // A source that cannot be set leaves the player reset and silent.
                Log.w("AudioService", "unable to play " + intent.getData(), e);
            }
        }
        // The service is not restarted after the process is killed, so onStartCommand never
        // receives a null intent from a restart.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
