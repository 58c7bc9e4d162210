package com.rennelin.dennycaknanmp3terbaru;

/**
 * Fills the track info fields and swaps dialog 3 for dialog 2. A null TrackInfo leaves artist,
 * album and genre blank.
 */
final class Audioplayer_Activity$17 implements InfoCallback {
    final Audioplayer_Activity activity;
    final AudioItem item;

    Audioplayer_Activity$17(Audioplayer_Activity activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audioplayer_Activity.stopInfoTimer(this.activity);
        this.activity.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        Audioplayer_Activity.updateInfoDialog(this.activity);
        // Set before showDialog(2) so the dialog is built from fields already marked ready.
        this.activity.trackInfoReady = true;
        Audioplayer_Activity.releaseInfoRequest(this.activity);
        this.activity.showDialog(2);
    }
}
