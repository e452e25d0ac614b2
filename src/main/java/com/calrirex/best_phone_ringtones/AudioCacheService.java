/*
 * Keeps one current audio cache map (items keyed by source URL) and drives background workers that
 * download audio files and load, save or update cache files. Clients call it through the binder or
 * with start intents. The service then starts FileDownloader, AudioCacheLoader, AudioCacheSaver or
 * AudioCacheUpdater and learns their results through four local broadcast receivers registered in
 * onCreate. Those receivers update item status in the current map, track in-flight URLs and a
 * foreground counter, and re-broadcast app-level events under the AudioCache action names. A
 * static registry of maps by file name passes map objects between this service and the workers,
 * since the start intents carry only names.
 */
package com.calrirex.best_phone_ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients use this instance through the AudioCacheManager methods, and other components
 * reach it with start intents handled in onStartCommand. All item operations go to currentCache,
 * so these methods act on whichever cache file setCurrent last selected.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Size argument given to every AudioCacheMap this class constructs, whether the initial map,
     * the map rebuilt in onCreate, or a placeholder made in setCurrentName.
     */
    static int defaultCacheSize() {
        return 1024;
    }
    /**
     * File name of the save in flight. startSave drops a second request for the same name, and the
     * saver receiver acts only on results whose name matches, then resets this to "". It is null
     * until onCreate sets it to "".
     */
    private String pendingSaveName;
    /**
     * File name of the load in flight. startLoad skips a repeat request for it, and CANCELLED,
     * FILE_NOT_FOUND and ERROR results from the loader are acted on only when their name matches
     * it.
     */
    private String pendingLoadName;
    /**
     * if a load is requested while a save (for a different cache) is in progress,
     * the load request is queued until the save is complete
     */
    private String queuedName = "";

    /**
     * notification manager for status updates
     */
    private NotificationManager notificationManager;
    /**
     * builder for status updates
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * number of active foreground downloads
     */
    private int foregroundCount = 0;

    /**
     * Assigned in onCreate. Every broadcast helper and receiver registration goes through it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * A non-null receiver field marks a registered receiver. onCreate registers each one only
     * while its field is null, and onDestroy unregisters it and sets the field back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * URLs whose download is in flight. The set is created lazily by addDownloading and set back
     * to null once the last key is removed, so every reader checks for null first. isDownloading
     * uses it to reject a second request for the same URL.
     */
    private Set<String>  downloadingKeys;

    /**
     * enters foreground mode for a download and counts it
     * @param notification notification that represents the downloading status
     */
    private void startForegroundNotification(Notification notification) {
        // Each call adds one, and the receivers subtract one as each download ends. Foreground
        // mode is left only when the count reaches zero or below. For example, two downloads give
        // a count of 2, the first finishing gives 1 and keeps the notification, and the second
        // gives 0 and stops it.
        foregroundCount++;
        // Every download reuses one notification id, so a new download replaces the shown
        // notification instead of adding another. The progress updates in FileDownloaderReceiver
        // post under the same id.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * audio caches by file name
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Registers a map under a cache file name, or drops the entry when value is null. A null or
     * empty name is ignored. The registry is static, so it outlives any one service instance and
     * is shared with any code that calls these methods.
     */
    public static void putCache(String name, AudioCacheMap value) {
        if ( (name != null) && (name.length() > 0) ) {
            if (cacheMaps == null) {
                // ConcurrentHashMap rejects null keys and values, which is why the name and value
                // are both checked before put.
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (value != null) {
                    cacheMaps.put(name, value);
                } else {
                    cacheMaps.remove(name);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String name) {
        return ( (name != null) && (name.length() > 0) && (cacheMaps != null) ) ? cacheMaps.get(name) : null;
    }

    /**
     * Prefix of a boolean preference key. For example, the name "list2" is stored under
     * "notfound_list2". prefetch reads the flag and skips any name marked this way.
     */
    public static final String PREF_NOTFOUND = "notfound_";
    /**
     * Sets the not-found flag for a cache file name in this service's private preferences. apply
     * writes asynchronously. A null or empty name is ignored, and this class only ever writes true
     * under the key.
     */
    private static void markNotFound(Context context, String name) {
        if ( (name != null) && (name.length() > 0) ) {

            SharedPreferences sharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_NOTFOUND + name, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * starts saving a cache in a background service,
     * unless a save of the same file is already pending
     *
     * @param target file name of the cache
     * @param map map to be cached
     */
    private void startSave(String target, AudioCacheMap map) {
        // A null or empty target or a null map makes the call do nothing.
        if ( (target != null) && (target.length() > 0) && (map != null) ) {
            // only queue if not already the target
            if (!target.equals(pendingSaveName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The saver intent carries only the file name, so the map is put into the static
                // registry under that name before the saver starts.
                AudioCacheService.putCache(target, map);
                intent.putExtra(EXTRA_FILENAME, target);
                // Set before the saver starts, so repeat requests for this name are dropped until
                // a SAVED, CANCELLED or ERROR result for it clears the field.
                pendingSaveName = target;
                // ContextCompat uses startForegroundService on Android O and later, where a
                // background start must promise a foreground service, and plain startService on
                // earlier versions.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }
    /**
     * Name of the cache file the current map belongs to, or "" until the first setCurrent.
     * FileDownloaderReceiver compares the cache name in each result with it to decide whether the
     * result belongs to the current map.
     */
    private String currentName = "";
    /**
     * Makes the map registered under name the current one. With no map registered, a placeholder
     * becomes current at once, taking in the working map's entries when merge is true, and a load
     * is started. The LOADED broadcast then calls this again with merge true. If the loader
     * registered a different map under the name, the entries gathered in the placeholder in the
     * meantime are merged into it.
     */
    private void setCurrentName(String name, boolean merge) {
        // Example: the current name is "a" and setCurrent("b") is called. Nothing is registered
        // for "b", so an empty placeholder becomes current and a load of "b" starts. When LOADED
        // arrives for "b", this method runs again with merge true and finds whatever map is now
        // registered under "b".
        AudioCacheMap cache = getCache(name);
        if (cache == null) {
            AudioCacheMap working = currentCache;
            // The placeholder gets this service's delete listener at construction and its status
            // listener just below, so item changes made before the load finishes are still
            // broadcast.
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            if (merge && (working != null)) {
                currentCache.merge(working);
            }
            currentCache.statusListener = statusListener;
            // Registering the placeholder means a later call for the same name finds it, and a map
            // registered under the name by the loader replaces it.
            AudioCacheService.putCache(name, currentCache);

            // If a load of this name is already pending, startLoad does nothing, so calling this
            // again for the same name does not queue a second load.
            startLoad(name);
        } else {
            // if a cache for the name already exists, override its listeners
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;

            // The identity check stops a map from being merged into itself when the placeholder is
            // still the registered map.
            if (merge && (currentCache != null) && (cache != currentCache)) {
                cache.merge(currentCache);
            }
            currentCache = cache;
        }
        currentName = name;
    }

    /**
     * Reports the outcome of a file deletion done by the map. Success sends DELETED with key and
     * path. Failure sends ERROR with a localized message that includes the path. The listener is
     * attached to every map this service builds or adopts.
     */
    private AudioCacheMap.DeleteListener deleteListener =
        new AudioCacheMap.DeleteListener() {
            @Override
            public final void onDeleted(final String key, final String path, boolean success) {
                if (success) {
                    broadcastDeleted(key, path);
                } else {
                    broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                }
            }
        };
    /**
     * Target of every item operation. setCurrentName and the merge path of the loader receiver
     * replace it, and onDestroy sets it to null, which is why the public methods check it first.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Wall-clock milliseconds. The status listener and completed loads bump lastChangeTime, and a
     * matching SAVED result sets lastSaveTime. Example: a change at 1000 and a save at 1200 mean
     * nothing is unsaved; a new status at 1300 makes hasChangedSinceSave true again.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Secondary listener, called after the broadcast whenever it is non-null.
     */
    private AudioCacheManager.StatusListener listener;
    /**
     * Installed on every map this service uses. Each status change marks the cache as changed and
     * sends STATUS_CHANGE carrying the item key and the status enum name.
     */
    private AudioCacheManager.StatusListener statusListener = new AudioCacheManager.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The enum constant name is sent as a string, so receivers can turn it back into a
            // status with valueOf.
            intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
            intent.putExtra(AudioCacheService.EXTRA_FILE, key);
            localBroadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * saves the current cache if it changed since the last save
     */
    private void saveIfChanged() {
        // Called when the last foreground download ends and from onDestroy. Without a change since
        // the last save, no saver is started.
        if (hasChangedSinceSave()) {
            startSave(currentName, currentCache);
        }
    }

    /**
     * Lets clients treat a request for an item already on disk like a finished download, with the
     * same URI and path extras.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        // broadcast that the file is already cached
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private boolean hasChangedSinceSave() {
        // The comparison is strict, so a change stamped in the same millisecond as the save counts
        // as saved.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once and reused for every download notification. The channel id "audio_cache" matches
     * the channel created in onCreate on Android O and later. Because the builder is shared, text
     * and progress set for one notification carry over into the next build unless they are set
     * again, which is why download clears the text.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under the given name, which need not equal currentName; onStartCommand
     * may pass another file name. A null or empty name is ignored by startSave.
     */
    private void saveCache(String filename) {
        startSave(filename, currentCache);
    }

    /**
     * ArraySet drops duplicates, so a URL added both by download and by the later DOWNLOADING
     * broadcast is still counted once.
     */
    private void addDownloading(String fromUri) {
        if (downloadingKeys == null) {
            downloadingKeys = new ArraySet<>();
        }
        downloadingKeys.add(fromUri);

    }

    /**
     * Starts the loader with a plain startService for a non-empty name, unless a load of that same
     * name is already pending. Starting a load for the queued name also clears the queue.
     */
    final void startLoad(String filename) {
        // load cache in a background service
        if ( (filename != null) && (filename.length() > 0) ) {
            // only queue if not already the target
            if (!filename.equals(pendingLoadName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                pendingLoadName = filename;
                startService(intent);
                if (filename.equals(queuedName)) {
                    queuedName = "";
                }
            }
        }
    }

    /**
     * Forwards a playback position to the current map. After onDestroy this, like the other item
     * updates here, does nothing.
     */
    public final void updateItem(String fromUri, int currentTime) {
        if (currentCache != null) {
            currentCache.setCurrentTime(fromUri, currentTime);
        }
    }

    /**
     * Sets duration and status of an item in one call on the current map.
     */
    public final void updateItem(String fromUri, int duration, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.update(fromUri, duration, status);
        }
    }

    public final void updateState(String fromUri, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(fromUri, status);
        }
    }

    /**
     * Sends DOWNLOADED with the source URI and the local path. The updater receiver also calls it
     * for downloads recorded in a non-current cache.
     */
    final void broadcastDownloaded(String fromUri, String path) {
        // broadcast that download is complete
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * update flag value
     * @param fromUri name to match in list of urls
     * @param flag flag value
     */
    public final void updateFlag(String fromUri, boolean flag) {
        // Sets or clears the downloaded flag of the item for this URL in the current map.
        if (currentCache != null) {
            currentCache.setDownloaded(fromUri, flag);
        }
    }

    /**
     * Returns true when the URL is already downloading, is already cached with its file present,
     * or has just been queued. It returns false with no map, a null or empty URL, or storage that
     * is not writable. Example: a URL flagged downloaded whose file was removed from disk, with
     * force false, falls through to a fresh download.
     */
    public final boolean download(String url, boolean force, boolean autoplay, PendingIntent autoplayIntent) {
        // This check runs first, so a repeat request while the download is in flight neither
        // starts a second download nor raises the foreground count.
        if (isDownloading(url)) {
            return true;
        }

        if ( (currentCache != null) && (url != null) && (url.length() > 0) ) {
            // With force true, the downloaded flag is not consulted and the file is fetched again.
            if (!force) {
                // do not override if existing flag is set
                if (currentCache.isDownloaded(url)) {
                    // The flag alone is not enough. The file must exist at the item's path, or the
                    // item is downloaded again.
                    String filename = currentCache.getPath(url);
                    File f = new File(filename);
                    if (f.exists()) {
                        // set status to ready before broadcasting
                        currentCache.setStatus(url, CacheItem.Status.READY);
                        broadcastAlreadyInCache(url, filename);
                        return true;
                    }
                }
            }

            if ( StorageUtils.isWritable()) {
                // Foreground mode is entered and the counter raised before the downloader starts.
                // The matching decrement comes from one of the result receivers.
                startForegroundNotification( getNotificationBuilder().setContentText("").build());
                currentCache.setStatus(url, CacheItem.Status.QUEUED);
                // create the cache directory
                (new File(currentCache.getDirectory())).mkdirs();
                // The new file name is stored on the item before its path is read for the extras
                // below.
                String filename = currentCache.createFileName(url);
                currentCache.setFileName(url, filename);
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, url);
                intent.putExtra(EXTRA_TO_PATH, currentCache.getPath(url));
                intent.putExtra("com.calrirex.best_phone_ringtones.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The cache name travels with the download, so the result can be matched to the
                // right map even if setCurrent switches caches before the download ends.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentName);
                intent.putExtra("com.calrirex.best_phone_ringtones.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // The overwrite extra sent to the downloader is false even when force is true.
                intent.putExtra(EXTRA_OVERWRITE, false);

                // reject HTML responses
                ArrayList<String> mimeTypes = new ArrayList<>();
                // Responses of type text/html are marked unacceptable to the downloader, so a web
                // page served in place of audio is not saved as the file.
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.calrirex.best_phone_ringtones.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(intent);
                // The URL is recorded only after the downloader is started. From then on,
                // isDownloading makes later calls return early.
                addDownloading(url);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns "" once the service has dropped its map in onDestroy.
     */
    public final String getCacheDirectory() {
        return (currentCache != null) ? currentCache.getDirectory() : "";
    }

    final void broadcastDeleted(String fromUri, String path) {
        // broadcast that a cached audio file has been deleted
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error without a message. The empty EXTRA_FILE tells receivers the error is not tied to an
     * item.
     */
    final void broadcastError() {
        // broadcast that an error has occurred
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Loads another cache file in merge mode. On LOADED, the loader receiver merges the current
     * entries into it, makes it the current map under currentName, deletes the source file and
     * flags the name as not found. Names already flagged, and the current name, are skipped, and
     * repeat calls are not checked against pendingLoadName.
     */
    public final void prefetch(String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences sharedPreferences = getSharedPreferences(NAME, Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                notFound = sharedPreferences.getBoolean(PREF_NOTFOUND + filename, false);
            }
            if ((!notFound) && (!filename.equals(currentName))) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra("com.calrirex.best_phone_ringtones.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Error broadcast that carries a readable message and the key or file it concerns.
     */
    final void broadcastErrorMessage(String file, String error) {
        // broadcast an error with its message
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, error);
        intent.putExtra(AudioCacheService.EXTRA_FILE, file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: with "a" current, setCurrent("b") registers and saves the map for "a", then
     * switches to a placeholder for "b" and loads it. An empty name does nothing, and the same
     * name returns at once without a load.
     */
    public final void setCurrent(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentName)) {
                    // no need to load if already the same
                    return;
                }

                // On the first switch, merge is true, so items added to the map created in
                // onCreate are carried into the new cache and not lost.
                if ((currentName == null) || (currentName.length() <= 0)) {
                    // first item
                    setCurrentName(filename, true);
                    return;
                }
                // otherwise save previous list
                putCache(currentName, currentCache);
                saveCache(currentName);
            }

            // only set name since cache will be replaced
            setCurrentName(filename, false);
        }
    }

    /**
     * Membership test on the in-flight set. It returns false when the set is null or the URL is
     * null.
     */
    final boolean isDownloading(String url) {
        return ( (downloadingKeys != null) && ( (url != null) && (downloadingKeys.contains(url)) ) );
    }

    /**
     * Download with no forced refetch, no autoplay and no autoplay intent.
     */
    public final boolean downloadDefault(String url) {
        return download(url, false, false, null);
    }

    /**
     * Asks the downloader to cancel only items in QUEUED or DOWNLOADING state. The outcome comes
     * back as a CANCELLED broadcast, where the status and foreground bookkeeping are updated.
     */
    public final void cancelDownload(String fromUri) {
        /**
         * only try cancelling if the file is queued or downloading
         */
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = currentCache.getStatus(fromUri);
            if ( (status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING) ) {

                Intent intent = new Intent("com.calrirex.best_phone_ringtones.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra("com.calrirex.best_phone_ringtones.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the request is accepted, meaning a non-empty key, writable storage and
     * an item flagged downloaded, even though the file is deleted asynchronously. A failed delete
     * is reported later by an ERROR broadcast. An empty path returns true and changes nothing.
     */
    public final boolean deleteCached(final String key) {
        boolean canDelete = false;
        if (currentCache != null && (key != null && key.length() > 0) && StorageUtils.isWritable() && currentCache.isDownloaded(key)) {
            canDelete = true;
            String path = currentCache.getPath(key);
            if ( (path != null) && (path.length() > 0) ) {
                File file = new File(path);
                if (file.exists()) {
                    // The callback runs when the background deletion finishes. Only on success are
                    // the item's flag and status reset and DELETED sent.
                    FileDeleteTask fileDeletion = new FileDeleteTask( new FileDeleteTask.Callback() {
                        @Override
                        public void onComplete(boolean result) {
                            if (result) {
                                currentCache.setDownloaded(key, false);
                                currentCache.setStatus(key, CacheItem.Status.READY);

                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    fileDeletion.execute(new String[] { path });
                } else {
                    // With the file already gone, the item is reset directly and no DELETED
                    // broadcast is sent.
                    currentCache.setDownloaded(key, false);
                    currentCache.setStatus(key, CacheItem.Status.READY);
                }
            }
        }
        return canDelete;
    }

    /**
     * Returns CacheItem.empty() in place of an item when the service has no map.
     */
    public final CacheItem getItem(String key) {
        CacheItem item = null;
        if (currentCache != null) {
            item = currentCache.getItem(key);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    /**
     * True when the current map has an entry for the key, whether or not its file is downloaded.
     * containsItem tests the downloaded flag instead.
     */
    public final boolean isCached(String key) {
        boolean cached = false;
        if (currentCache != null) {
            cached = (currentCache.contains(key));
        }
        return cached;
    }

    /**
     * Tests the downloaded flag of the item. False when the service has no map.
     */
    public final boolean containsItem(String key) {
        boolean cached = false;
        if (currentCache != null) {
            cached = (currentCache.isDownloaded(key));
        }
        return cached;
    }

    /**
     * Returns "" when the service has no map, and otherwise whatever the map returns for the key.
     */
    public final String getItemPath(String key) {
        String path = "";
        if (currentCache != null) {
            path = currentCache.getPath(key);
        }
        return path;
    }

    /**
     * Returns "" when the service has no map.
     */
    public final String getItemFileName(String key) {
        String filename = "";
        if (currentCache != null) {
            filename = currentCache.getFileName(key);
        }
        return filename;
    }


    /**
     * Tells clients the named cache file is now current, or has been merged into the current one.
     */
    final void broadcastLoaded(String filename) {
        // broadcast that current cache has been fetched
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for cancelled loads and saves alike. The filename extra tells them apart from other
     * operations.
     */
    final void broadcastCancelled(String filename) {
        // broadcast that the load or save was cancelled
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new LocalBinder wrapping this service is returned on each bind.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast manager is set first, because every receiver registration below uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Create the channel for the notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Low importance, hidden on the lock screen, no badge, lights or vibration. The id
            // must match the builder's "audio_cache". Creating a channel whose id already exists
            // performs no operation.
            final NotificationChannel channel =
                new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            // Set the created channel to the NotificationManager
            notificationManager.createNotificationChannel(channel);
        }

        // A map that is missing or equal to the shared EMPTY instance is replaced, so item updates
        // never go to EMPTY.
        if ( (currentCache == null) || (currentCache == AudioCacheMap.EMPTY) ) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // The status listener is set here because the field initializer supplied only the delete
        // listener.
        currentCache.statusListener = statusListener;

        // register file downloader
        if (downloaderReceiver == null) {
            // Subscribes to the five FileDownloader result actions. CATEGORY_DEFAULT matches the
            // category the workers add to their broadcasts.
            IntentFilter filter =
                new IntentFilter("com.calrirex.best_phone_ringtones.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.calrirex.best_phone_ringtones.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.calrirex.best_phone_ringtones.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.calrirex.best_phone_ringtones.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.calrirex.best_phone_ringtones.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiates the receiver
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                // Registers the receiver and its intent filter
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // register listener
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calrirex.best_phone_ringtones.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.calrirex.best_phone_ringtones.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.calrirex.best_phone_ringtones.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiates the receiver
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                // Registers the receiver and its intent filter
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // The pending name is reset at registration, so a stale name cannot block the
                // first save.
                pendingSaveName = "";
            }
        }

        // register listener
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calrirex.best_phone_ringtones.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.calrirex.best_phone_ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.calrirex.best_phone_ringtones.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.calrirex.best_phone_ringtones.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiates the receiver
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                // Registers the receiver and its intent filter
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // The pending name is reset at registration, so a stale name cannot block the
                // first load.
                pendingLoadName = "";
            }
        }

        // register listener
        if (updaterReceiver == null) {
            // Subscribes to AudioCacheUpdater results, which report downloads recorded in a cache
            // file that is not current.
            IntentFilter filter = new IntentFilter("com.calrirex.best_phone_ringtones.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.calrirex.best_phone_ringtones.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.calrirex.best_phone_ringtones.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiates the receiver
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                // Registers the receiver and its intent filter
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Acts only on results whose filename equals pendingSaveName, so results of an older save are
     * ignored. Each matching outcome clears the pending name and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calrirex.best_phone_ringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(pendingSaveName)) {
                    // The time is stamped when the result arrives, so a change whose
                    // lastChangeTime falls before this moment no longer counts as unsaved.
                    lastSaveTime = System.currentTimeMillis();
                    // broadcast that save is complete
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(AudioCacheService.BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    pendingSaveName = "";

                    if ( (queuedName != null) && (queuedName.length() > 0) ) {
                        // A queued load waits until the save finishes. startLoad clears the queue
                        // itself when the names match, and the following line clears it in every
                        // case.
                        startLoad(queuedName);
                        queuedName = "";
                    }
                }
            } else if ("com.calrirex.best_phone_ringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(pendingSaveName)) {
                    broadcastCancelled(filename);
                    pendingSaveName = "";

                    if ( (queuedName != null) && (queuedName.length() > 0) ) {
                        startLoad(queuedName);
                        queuedName = "";
                    }
                }
            } else if ("com.calrirex.best_phone_ringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(pendingSaveName)) {
                    broadcastError();
                    pendingSaveName = "";

                   if ( (queuedName != null) && (queuedName.length() > 0) ) {
                       startLoad(queuedName);
                       queuedName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes. The MERGE_AND_DELETE extra marks loads started by
     * prefetch, and without it the loads come from startLoad.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calrirex.best_phone_ringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {

                    boolean merge = intent.getBooleanExtra("com.calrirex.best_phone_ringtones.extra.MERGE_AND_DELETE", false);

                    if (merge) {
                        boolean merged = false;
                        // A merge result for the current name is ignored. The loaded map is found
                        // in the registry under its file name; if nothing is registered there,
                        // nothing happens and no LOADED is sent.
                        if ((filename.length() > 0) && (!filename.equals(currentName))) {
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                // replace cache listeners with primary and merge current cache into loaded cache
                                cache.deleteListener = deleteListener;
                                cache.statusListener = statusListener;

                                if ((cache != currentCache) && (currentCache != null)) {
                                    // The current entries are merged into the loaded map. That map
                                    // then becomes current and is registered under currentName, so
                                    // the combined items take over the current name.
                                    cache.merge(currentCache);
                                }
                                // also replace cache reference
                                currentCache = cache;
                                putCache(currentName, currentCache);

                                // now delete the merge source
                                File f = getFileStreamPath(filename);
                                String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    // only delete when file exists
                                    FileDeleteTask fileDeletion = new FileDeleteTask( new FileDeleteTask.Callback() {
                                        @Override
                                        public void onComplete(boolean result) {
                                        }
                                    });
                                    fileDeletion.execute(new String[] { path });
                                }

                                // Flagging the name stops prefetch from loading it again, and
                                // removing the registry entry leaves the map reachable only under
                                // the current name.
                                markNotFound(AudioCacheService.this, filename);
                                if ( (filename != null) && (filename.length() > 0) && (cacheMaps != null) ) {
                                    cacheMaps.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamping a change makes the next saveIfChanged write the merged map
                            // under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load that finishes for a name no longer current is ignored, so a late
                        // load cannot replace the map of a newer selection.
                        if (filename.equals(currentName)) {
                            // merge true folds any entries gathered in the placeholder into the
                            // map the loader registered under this name.
                            setCurrentName(filename, true);
                            if (filename.equals(queuedName)) {
                                queuedName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            pendingLoadName = "";
                        }
                    }
                }
            } else if ("com.calrirex.best_phone_ringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(pendingLoadName)) {
                    broadcastCancelled(filename);
                    pendingLoadName = "";
                }
            } else if ("com.calrirex.best_phone_ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean merge = intent.getBooleanExtra("com.calrirex.best_phone_ringtones.extra.MERGE_AND_DELETE", false);
                // A missing file during prefetch is only flagged, with no error broadcast. A
                // missing file for the pending normal load is reported as an ERROR.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(pendingLoadName)) {
                    broadcastError();
                    pendingLoadName = "";
                }
            } else if ("com.calrirex.best_phone_ringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean merge = intent.getBooleanExtra("com.calrirex.best_phone_ringtones.extra.MERGE_AND_DELETE", false);
                // Errors during a merge load are not reported. Only an error for the pending
                // normal load is broadcast.
                if (!merge && filename != null && filename.equals(pendingLoadName)) {
                    broadcastError();
                    pendingLoadName = "";
                }
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // return true so that onRebind is called when clients bind again
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    // called when startService is called
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action. The result START_NOT_STICKY means the system does not
        // restart the service after killing it, so any work not yet started must be requested
        // again.
        if (intent.getAction().equals(ACTION_START)) {
            // nothing to do
        } else if (intent.getAction().equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ( (filename == null) || (filename.length() == 0) ) {
                // A missing filename falls back to the current name. If both are empty, startSave
                // receives a null or empty name and does nothing.
                if ( (currentName != null) && (currentName.length() > 0) ) {
                    filename = currentName;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // Example: ONLY_IF_CHANGED true with lastChangeTime 500 and lastSaveTime 700 skips the
            // save. Without the extra, the save always starts unless the same name is already
            // pending.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (intent.getAction().equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ( (filename == null) || (filename.length() == 0) ) {
                if ( (currentName != null) && (currentName.length() > 0) ) {
                    filename = currentName;
                }
            }

            // With no name given and no current name, startLoad ignores the empty value.
            startLoad(filename);
        } else if (intent.getAction().equals(ACTION_SET_ITEM)) {
            // not handled
        } else if (intent.getAction().equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            // The OVERWRITE extra is passed to download as its force argument.
            boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (intent.getAction().equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            // The boolean result of deleteCached is not reported back to the sender of the intent.
            deleteCached(fromUri);
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {

        // The receivers are unregistered first, so no worker result arrives while the map is being
        // torn down.
        if (downloaderReceiver != null) {
            // Must unregister the receiver
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            // Must unregister the receiver
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }

        if (loaderReceiver != null) {
            // Must unregister the receiver
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadName = "";
        }

        if (updaterReceiver != null) {
            // Must unregister the receiver
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This must run before currentCache is set to null, because startSave registers and saves
        // that map under currentName.
        saveIfChanged();

        if (currentCache != null) {
            // Detaching the listeners stops the map, which stays in the static registry and may
            // still be in use by the saver, from calling back into this destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    /**
     * Handles AudioCacheUpdater results, keyed by the KEY extra. On SAVED it fires a requested
     * autoplay and sends DOWNLOADED; on all three outcomes it releases the foreground slot, but
     * only when the URL is still marked in flight.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calrirex.best_phone_ringtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.calrirex.best_phone_ringtones.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String filename = intent.getStringExtra(EXTRA_PATH);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                // A CanceledException means the pending intent was cancelled by
                                // its creator. Autoplay is skipped and handling goes on.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // only update foreground notifications
                    if (isDownloading(fromUri)) {
                        // Shared release step: drop the URL from the set, nulling the set when
                        // empty, then lower the counter. At zero or below it is reset to 0, the
                        // cache is saved if changed, and foreground mode ends with its
                        // notification removed.
                        if (downloadingKeys != null) {
                            downloadingKeys.remove(fromUri);
                            if (downloadingKeys.isEmpty()) {
                                downloadingKeys = null;
                            }
                        }
                        broadcastDownloaded(fromUri, filename);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, filename);
                    }
                }
            } else if ("com.calrirex.best_phone_ringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update is not re-broadcast. Only the foreground bookkeeping is done.
                String fromUri = intent.getStringExtra("com.calrirex.best_phone_ringtones.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isDownloading(fromUri)) {
                        if (downloadingKeys != null) {
                            downloadingKeys.remove(fromUri);
                            if (downloadingKeys.isEmpty()) {
                                downloadingKeys = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.calrirex.best_phone_ringtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.calrirex.best_phone_ringtones.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isDownloading(fromUri)) {
                        if (downloadingKeys != null) {
                            downloadingKeys.remove(fromUri);
                            if (downloadingKeys.isEmpty()) {
                                downloadingKeys = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * forCurrent is true when the download was started for the cache now named current. Results
     * for other caches are still applied to the current map when it holds the same URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            boolean forCurrent = (audioCacheFilename != null) && (audioCacheFilename.equals(currentName));

            if ("com.calrirex.best_phone_ringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                // The DOWNLOADING broadcast updates the item and re-broadcasts the event, but
                // leaves foregroundCount alone, because that was raised in download.
                if (fromUri != null && fromUri.length() > 0 && (forCurrent || currentCache.contains(fromUri)) ) {
                    String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // add to set of downloads
                    addDownloading(fromUri);


                    // broadcast that the download is in progress
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
                    broadcastIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            // This is a separate if, not else-if, but an intent has only one action, so at most
            // one branch runs.
            if ("com.calrirex.best_phone_ringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrent || currentCache.contains(fromUri)) {
                        String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        // The flag and status are set before DOWNLOADED is sent, so clients
                        // reading the item on receipt see it as downloaded.
                        currentCache.setDownloaded(fromUri, true);
                        // set status before broadcasting
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // always start requested autoplay
                        boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // This is computed before the URL leaves the set, because isDownloading
                        // reads the same set.
                        boolean hasForegroundNotification = forCurrent || isDownloading(fromUri);
                        if (downloadingKeys != null) {
                            downloadingKeys.remove(fromUri);
                            if (downloadingKeys.isEmpty()) {
                                downloadingKeys = null;
                            }
                        }
                        broadcastDownloaded(fromUri, path);
                        // only update foreground notifications
                        if (hasForegroundNotification) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result for another cache file goes to AudioCacheUpdater so that file
                    // records the download too. This also happens when the current map held the
                    // URL and was updated above.
                    if (!forCurrent) {
                        String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty()) {
                            // make sure download is reflected in a non-current cache
                            Intent updaterIntent = new Intent("com.calrirex.best_phone_ringtones.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Every extra of the download result is copied first, autoplay
                                // ones included, and then the updater-specific keys are set over
                                // them.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, audioCacheFilename);
                            updaterIntent.putExtra("com.calrirex.best_phone_ringtones.extra.KEY", fromUri);
                            updaterIntent.putExtra(AudioCacheService.EXTRA_PATH, path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.calrirex.best_phone_ringtones.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (forCurrent || currentCache.contains(fromUri)) ) {
                    long progress = intent.getLongExtra("com.calrirex.best_phone_ringtones.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.calrirex.best_phone_ringtones.extra.TOTAL_BYTES", 0);
                    String pathname = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    String filename = "";
                    if (pathname != null) {
                        // The display name is the text after the last '/', or after the last '\\'
                        // when there is no slash. For example, "/files/cache/tone.mp3" gives
                        // "tone.mp3", and a path with neither separator is used whole.
                        int start = pathname.lastIndexOf('/');
                        if (start < 0) {
                            start = pathname.lastIndexOf('\\');
                        }
                        if (start >= 0) {
                            filename = pathname.substring(start + 1);
                        } else {
                            filename = pathname;
                        }
                    }

                    // Both byte counts default to 0 when absent and are cast to int for the
                    // progress bar, with total as the maximum.
                    Notification notification = getNotificationBuilder().setContentText(filename).setProgress((int) total, (int) progress, false).build();
                    // just update progress
                    notificationManager.notify(R.id.audio_download_notification, notification);

                }
            } else if ("com.calrirex.best_phone_ringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (forCurrent || currentCache.contains(fromUri)) ) {
                    currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    boolean hasForegroundNotification = forCurrent || isDownloading(fromUri);
                    // only update foreground notifications
                    if (hasForegroundNotification) {
                        if (downloadingKeys != null) {
                            downloadingKeys.remove(fromUri);
                            if (downloadingKeys.isEmpty()) {
                                downloadingKeys = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.calrirex.best_phone_ringtones.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (forCurrent || currentCache.contains(fromUri)) ) {
                    // always broadcast that an error has occurred
                    currentCache.setStatus(fromUri, CacheItem.Status.ERROR);

                    // A non-empty message is sent with the item key. Otherwise the generic error
                    // with an empty EXTRA_FILE is sent.
                    String error = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                    if (error != null && error.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(AudioCacheService.BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, error);
                        errorIntent.putExtra(AudioCacheService.EXTRA_FILE, fromUri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    // The foreground slot is released even though the item stays in ERROR. A later
                    // download call queues it again.
                    boolean hasForegroundNotification = forCurrent || isDownloading(fromUri);
                    // only update foreground notifications
                    if (hasForegroundNotification) {
                        if (downloadingKeys != null) {
                            downloadingKeys.remove(fromUri);
                            if (downloadingKeys.isEmpty()) {
                                downloadingKeys = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }

                }
            }
        }
    }


    /**
     * Start action that does nothing but start the service.
     */
    public static final String ACTION_START = "com.calrirex.best_phone_ringtones.AudioCache.action.START";

    public static final String ACTION_SAVE_CACHE = "com.calrirex.best_phone_ringtones.AudioCache.action.SAVE_CACHE";

    /**
     * Names a cache file in loader and saver intents, in their results and in the LOADED, SAVED
     * and CANCELLED broadcasts of this service.
     */
    static final String EXTRA_FILENAME = "com.calrirex.best_phone_ringtones.extra.FILENAME";

    /**
     * When true, a SAVE_CACHE request is skipped unless something changed since the last save.
     */
    static final String EXTRA_ONLY_IF_CHANGED = "com.calrirex.best_phone_ringtones.extra.ONLY_IF_CHANGED";

    public static final String ACTION_LOAD_CACHE = "com.calrirex.best_phone_ringtones.AudioCache.action.LOAD_CACHE";

    /**
     * Accepted by onStartCommand and ignored.
     */
    public static final String ACTION_SET_ITEM = "com.calrirex.best_phone_ringtones.AudioCache.action.SET_ITEM";

    static final String EXTRA_FROM_URI = "com.calrirex.best_phone_ringtones.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.calrirex.best_phone_ringtones.extra.TO_PATH";
    public static final String ACTION_DOWNLOAD = "com.calrirex.best_phone_ringtones.AudioCache.action.DOWNLOAD";

    static final String EXTRA_OVERWRITE = "com.calrirex.best_phone_ringtones.extra.OVERWRITE";
    static final String EXTRA_AUTOPLAY = "com.calrirex.best_phone_ringtones.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.calrirex.best_phone_ringtones.extra.AUTOPLAY_INTENT";
    /**
     * Cache file name a download belongs to. FileDownloaderReceiver compares it with currentName
     * to set forCurrent.
     */
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.calrirex.best_phone_ringtones.extra.AUDIO_CACHE_FILENAME";
    public static final String ACTION_DELETE = "com.calrirex.best_phone_ringtones.AudioCache.action.DELETE";
    /**
     * Local broadcasts this service sends to the rest of the app, with CATEGORY_DEFAULT added.
     */
    public static final String BROADCAST_LOADED =
        "com.calrirex.best_phone_ringtones.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED =
        "com.calrirex.best_phone_ringtones.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR =
        "com.calrirex.best_phone_ringtones.AudioCache.broadcast.ERROR";

    public static final String BROADCAST_SAVED =
        "com.calrirex.best_phone_ringtones.AudioCache.broadcast.SAVED";

    /**
     * Carries EXTRA_STATUS, holding the enum constant name, and EXTRA_FILE, holding the item key.
     */
    public static final String BROADCAST_STATUS_CHANGE =
        "com.calrirex.best_phone_ringtones.AudioCache.broadcast.STATUS_CHANGE";

    public static final String BROADCAST_DOWNLOADING =
        "com.calrirex.best_phone_ringtones.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED =
        "com.calrirex.best_phone_ringtones.AudioCache.broadcast.DOWNLOADED";

    public static final String BROADCAST_DELETED =
        "com.calrirex.best_phone_ringtones.AudioCache.broadcast.DELETED";

    /**
     * Sent by download instead of starting a transfer when the file is already on disk.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE =
        "com.calrirex.best_phone_ringtones.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Holds the item key in status and error broadcasts, or "" for an error not tied to an item.
     */
    static final String EXTRA_FILE = "com.calrirex.best_phone_ringtones.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE =
        "com.calrirex.best_phone_ringtones.extra.ERROR_MESSAGE";

    public static final String EXTRA_STATUS =
        "com.calrirex.best_phone_ringtones.extra.STATUS";

    /**
     * Local path extra exchanged with AudioCacheUpdater, as distinct from EXTRA_TO_PATH used with
     * FileDownloader.
     */
    static final String EXTRA_PATH = "com.calrirex.best_phone_ringtones.extra.PATH";


    // name of the shared preferences file
    static final String NAME = "AudioCacheService";
}
