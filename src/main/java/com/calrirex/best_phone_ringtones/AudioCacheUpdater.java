/*
 * Records a finished download in a named audio cache. For a SET_DOWNLOADED request with a cache
 * name, KEY and PATH, it takes the map registered in AudioCacheService, or else reads the cache
 * file, or else starts an empty map. It then marks the key as downloaded, writes the cache file
 * and broadcasts the result. The service stays in the foreground through
 * AudioCacheSaver.startForeground for the whole request and leaves it before returning.
 */
package com.calrirex.best_phone_ringtones;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks KEY as downloaded at PATH in the named cache (the map registered under the name, else the
 * one in its file), writes the cache file and broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.calrirex.best_phone_ringtones.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String EXTRA_KEY = "com.calrirex.best_phone_ringtones.extra.KEY";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startForeground(this);
        String name = AudioCacheSaver.getCacheName(intent);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        String result = "ERROR";
        // Any other action, or any missing extra, skips the work and broadcasts ERROR.
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction()) && (name != null) && (key != null) && (path != null)) {
            try {
                AudioCacheMap map = AudioCacheService.getCache(name);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.read(this, name);
                    } catch (FileNotFoundException e) {
                        // With no cache file yet, an empty map is started, so the first download
                        // is still saved.
                        map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                }
                // Only the file's name is stored. AudioCacheMap.getPath joins it to the Ringtones
                // directory.
                map.setFileName(key, new File(path).getName());
                map.setDownloaded(key, true);
                // setStatus tells the map's statusListener only when the status actually changes.
                // A map read from file has no listener set.
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                // When the map came from getCache, the registered map has been changed in place
                // and is the one written.
                AudioCacheSaver.write(this, name, map);
                result = "SAVED";
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        AudioCacheSaver.broadcast(this, "com.calrirex.best_phone_ringtones.AudioCacheUpdater.broadcast." + result, intent, name);
        stopForeground(true);
    }
}
