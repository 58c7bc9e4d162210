package com.rennelin.dennycaknanmp3terbaru;

/**
 * Shows dialog 2 with only the item's title and description, the same result as a null TrackInfo
 * in the callback. The pending request is released first.
 */
final class Audioplayer_Activity$18 implements Runnable {
    final Audioplayer_Activity activity;
    final AudioItem item;

    Audioplayer_Activity$18(Audioplayer_Activity activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_Activity.stopInfoTimer(this.activity);
        Audioplayer_Activity.releaseInfoRequest(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        Audioplayer_Activity.updateInfoDialog(this.activity);
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
    }
}
