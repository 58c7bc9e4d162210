/*
 * Registers the cache service's binder and builds the activity. It then drains the started-service
 * queue: intents for AudioCacheService go to the single bound instance, each other intent gets a
 * fresh IntentService, and 100 ms of main-looper time passes after each. Only after the queue is
 * empty does it read the current playlist and the grid's cells.
 */
package com.rennelin.dennycaknanmp3terbaru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The start command (mvn -B -q test-compile exec:exec@start): starts the app in its host,
 * Robolectric. It launches Audioplayer_Activity as a user does, runs the services the app starts
 * (the playlist manager, the audio cache and the cache's own services) from the intents it starts
 * them with until the screen settles, and prints what the grid shows: each track's title and
 * cache status.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        // Registering the binder before the activity starts means a bindService for
        // AudioCacheService gets this instance's binder, so bound calls and started commands share
        // one service's state.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
        Audioplayer_Activity activity = Robolectric.buildActivity(Audioplayer_Activity.class).setup().get();

        // Idling lets posted and delayed main-thread work, such as AsyncTask results, run before
        // the first started service is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The loop ends only when no service was started during the last idle, so services started
        // by earlier services are run too.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioCacheService.class) {
                // Reusing the bound controller keeps one AudioCacheService instead of making a new
                // one for each intent.
                cache.withIntent(intent).startCommand(0, 1);
            } else {
                // Each other service runs its one intent through create, handleIntent and destroy,
                // as an IntentService does before it stops.
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
            }
        }

        Playlist playlist = Audioplayer_Service_PlaylistManager.getCurrentPlaylist();
        System.out.println();
        System.out.println(activity.getTitle() + ": " + playlist.title + " (" + playlist.author + ")");
        RecyclerView grid = activity.findViewById(R.id.grid);
        // getChildCount counts only the cells that are laid out, so a long list prints just the
        // tracks on screen.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            System.out.println("  " + ((TextView) cell.findViewById(R.id.title)).getText() + " - " + ((TextView) cell.findViewById(R.id.status)).getText());
        }
    }
}
