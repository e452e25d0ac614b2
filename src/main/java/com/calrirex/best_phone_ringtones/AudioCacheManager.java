package com.calrirex.best_phone_ringtones;

/**
 * Implemented by the service that owns the audio cache.
 */
public interface AudioCacheManager {
    /**
     * Told each time the status of a cached URL changes.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
