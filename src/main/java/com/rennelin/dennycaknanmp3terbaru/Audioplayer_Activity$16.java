package com.rennelin.dennycaknanmp3terbaru;

/**
 * Forwards loaded playlist data to the activity. For errors, it keeps the message only for an
 * empty or unreadable playlist; all other codes are dropped.
 */
final class Audioplayer_Activity$16 implements PlaylistDataLoader.LoadCallback {
    final Audioplayer_Activity activity;
    final AudioItem item;

    Audioplayer_Activity$16(Audioplayer_Activity activity, AudioItem audioItem) {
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
