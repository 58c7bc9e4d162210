package com.rennelin.dennycaknanmp3terbaru;

/**
 * Forwards loaded playlist data to the activity. For errors, it keeps the message only for codes
 * -3 and -1; all other codes are dropped.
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
    public final void onError(String str, int i) {
        if (i == -3 || i == -1) {
            this.activity.lastErrorMessage = str;
        }
    }
}
