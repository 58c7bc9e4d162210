/*
 * Declares the one callback through which a cache map reports a track's new status.
 */
package com.rennelin.dennycaknanmp3terbaru;

/**
 * Implemented by AudioCacheService; its nested listener hears the status changes of a cache map.
 */
public interface AudioCacheListener {
    interface AudioCacheStatusListener {
        void onStatusChanged(String fileUri, CacheItem.CacheItemStatus status);
    }
}
