/*
 * Holds the mutable record that the audio cache keeps for each track. Its fields are public and
 * changed in place, and empty() gives a READY placeholder with no path, size 0 and the flag off.
 */
package com.rennelin.dennycaknanmp3terbaru;

/**
 * One track of the audio cache: where its file is, its size, its status and whether the file is
 * on disk (the flag).
 */
public class CacheItem {
    public enum CacheItemStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path;
    public int size;
    public CacheItemStatus status;
    public boolean flag;

    CacheItem(String path, int size, CacheItemStatus status, boolean flag) {
        this.path = path;
        this.size = size;
        this.status = status;
        this.flag = flag;
    }

    /**
     * What AudioCacheMap.getItem gives for a key it does not hold.
     */
    public static CacheItem empty() {
        // This builds a new object on every call, so changing the returned item never changes a
        // shared placeholder.
        return new CacheItem("", 0, CacheItemStatus.READY, false);
    }
}
