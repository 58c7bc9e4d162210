/*
 * A one-method callback that hands over a TrackInfo once its tags are available.
 */
package com.rennelin.dennycaknanmp3terbaru;

/**
 * Receives a track's tags on the main thread once they are read.
 */
public interface InfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
