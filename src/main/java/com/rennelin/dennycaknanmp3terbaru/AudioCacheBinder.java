/*
 * Hands a bound client a direct reference to the service object that created this binder.
 */
package com.rennelin.dennycaknanmp3terbaru;

import android.os.Binder;

/**
 * What AudioCacheService.onBind returns: a bound client takes the service from it.
 */
public class AudioCacheBinder<T> extends Binder {
    private final T service;

    AudioCacheBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return this.service;
    }
}
