/*
 * Holds one playlist track's immutable fields, passed as given with no checks or defaults.
 */
package com.rennelin.dennycaknanmp3terbaru;

/**
 * One track of a playlist: its file (a URI), title, description and type. The type "playlist"
 * marks a remote playlist whose first entry is played.
 */
public class AudioItem {
    /**
     * Compared with equals against type, so a null type never matches.
     */
    static final String TYPE_PLAYLIST = "playlist";

    public final String file;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(String file, String title, String description, String type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
