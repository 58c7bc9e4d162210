/*
 * An immutable holder for the entry strings; the list is kept as given, not copied.
 */
package com.rennelin.dennycaknanmp3terbaru;

import java.util.List;

/**
 * The entries of a remote playlist that PlaylistDataLoader read.
 */
public class PlaylistData {
    public final List<String> entries;

    public PlaylistData(List<String> entries) {
        this.entries = entries;
    }
}
