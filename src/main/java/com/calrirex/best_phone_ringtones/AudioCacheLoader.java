/*
 * Loads a saved audio cache map from the app's private files on the IntentService worker thread,
 * registers it with AudioCacheService.putCache, and reports the outcome by local broadcast. The
 * cache name comes from AudioCacheSaver.getCacheName. The result is broadcast with the request's
 * extras even when the name is missing.
 */
package com.calrirex.best_phone_ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file named by EXTRA_FILENAME (or EXTRA_AUDIO_CACHE_FILENAME) from the files
 * folder, registers the map with AudioCacheService.putCache and broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * AudioCacheUpdater also uses this. The map's capacity is
     * AudioCacheService.defaultCacheSize().
     */
    static AudioCacheMap read(Context context, String name) throws IOException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(context.getFileStreamPath(name)))) {
            return AudioCacheMap.read(in, AudioCacheService.defaultCacheSize());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = AudioCacheSaver.getCacheName(intent);
        // ERROR remains when the name is null or the read fails. AudioCacheMap.read raises
        // IllegalArgumentException through Status.valueOf for an unknown status name.
        String result = "ERROR";
        if (name != null) {
            try {
                AudioCacheService.putCache(name, read(this, name));
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        AudioCacheSaver.broadcast(this, "com.calrirex.best_phone_ringtones.AudioCacheLoader.broadcast." + result, intent, name);
    }
}
