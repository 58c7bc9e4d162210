/*
 * An immutable holder for three tag strings, stored exactly as given; nothing here supplies a
 * default for a missing tag.
 */
package com.rennelin.dennycaknanmp3terbaru;

/**
 * The tags read from a track for the info dialog.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String genre;

    public TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
