package com.calrirex.best_phone_ringtones;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService.getCache holds under EXTRA_FILENAME to the cache file of
 * that name in the files folder, and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The cache file name of a request: EXTRA_FILENAME, else EXTRA_AUDIO_CACHE_FILENAME; null when
     * neither is given.
     */
    static String getCacheName(Intent intent) {
        String name = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        if ( (name == null) || name.isEmpty() ) {
            name = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        }
        return ( (name == null) || name.isEmpty() ) ? null : name;
    }

    static void write(Context context, String name, AudioCacheMap map) throws IOException {
        try (OutputStream out = new BufferedOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE))) {
            map.write(out);
        }
    }

    /**
     * Sends the result with every extra of the request, and the cache name as EXTRA_FILENAME.
     */
    static void broadcast(Context context, String action, Intent request, String name) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, name);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * These services are started with startForegroundService, so they must enter the foreground
     * while they work.
     */
    static void startForeground(Service service) {
        service.startForeground(R.id.audio_cache_notification,
            new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(service.getString(R.string.app_name))
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(this);
        String name = getCacheName(intent);
        AudioCacheMap map = AudioCacheService.getCache(name);
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, name, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcast(this, "com.calrirex.best_phone_ringtones.AudioCacheSaver.broadcast." + result, intent, name);
        stopForeground(true);
    }
}
