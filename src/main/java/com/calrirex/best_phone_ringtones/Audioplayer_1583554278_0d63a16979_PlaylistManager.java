/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each outcome goes out as a LocalBroadcastManager broadcast, and progress is stored as a
 * PlaylistStatus in private SharedPreferences so static helpers can query it without a service
 * instance. A load reads a file through Playlist.PlaylistLoader and, if it is fresh enough,
 * becomes the static current playlist. An expand builds a new playlist from the current one plus
 * four string-array resources and may save it, and a save writes the current playlist to a file.
 * Cancel requests skip the queue in onStartCommand, and expand and save need a current playlist,
 * from a load or setCurrentPlaylist, to exist first.
 */
package com.calrirex.best_phone_ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1583554278_0d63a16979_PlaylistManager extends IntentService {
    /**
     * Static, so the playlist outlives a single service instance and is shared by the static
     * getters and by whichever instance handles the next intent.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread and
     * read or cancel the loader and expander that the worker thread creates.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request and never cleared in this class, so once it is set, every later
     * load or expand this instance handles ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; sendErrorBroadcast reads it, so callers must set the
     * status before broadcasting an error.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    private static final String PREFS_NAME = "com.calrirex.best_phone_ringtones.Audioplayer_1583554278_0d63a16979.PlaylistManager";
    private static final String ACTION_LOAD = "com.calrirex.best_phone_ringtones.Audioplayer_1583554278_0d63a16979.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.calrirex.best_phone_ringtones.Audioplayer_1583554278_0d63a16979.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.calrirex.best_phone_ringtones.Audioplayer_1583554278_0d63a16979.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.calrirex.best_phone_ringtones.Audioplayer_1583554278_0d63a16979.PlaylistManager.action.CANCEL";
    static final String BROADCAST_ERROR = "com.calrirex.best_phone_ringtones.Audioplayer_1583554278_0d63a16979.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = "com.calrirex.best_phone_ringtones.Audioplayer_1583554278_0d63a16979.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.calrirex.best_phone_ringtones.Audioplayer_1583554278_0d63a16979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.calrirex.best_phone_ringtones.Audioplayer_1583554278_0d63a16979.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.calrirex.best_phone_ringtones.Audioplayer_1583554278_0d63a16979.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String EXTRA_STATUS = "com.calrirex.best_phone_ringtones.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.calrirex.best_phone_ringtones.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.calrirex.best_phone_ringtones.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.calrirex.best_phone_ringtones.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calrirex.best_phone_ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.calrirex.best_phone_ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_FILENAME = "com.calrirex.best_phone_ringtones.PlaylistManager.extra.FILENAME";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calrirex.best_phone_ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.calrirex.best_phone_ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static final String KEY_STATUS = "STATUS";
    private static final String KEY_PREFIX = PREFS_NAME + ".";

    public Audioplayer_1583554278_0d63a16979_PlaylistManager() {
        super("Audioplayer_1583554278_0d63a16979_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service with the staleness check turned off, so a saved
     * file of any age, even one with a future timestamp, is loaded.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1583554278_0d63a16979_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the file is missing, unreadable, cancelled or
     * stale, leaving the reason in the status; only a non-null result has been passed to
     * AudioService.onPlaylistLoaded.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the file is read, so a slow read does not make the
                // playlist look older.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Skip the playlist if loading was cancelled or failed
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Do NOT load it if the playlist was saved more than maxAge milliseconds ago
                    long age = now - loader.timestamp;
                    // Example: with maxAge 86,400,000 (one day) and a timestamp 25 hours before
                    // now, age is 90,000,000, so the status becomes STALE and null is returned; a
                    // timestamp later than now gives a negative age and also counts as stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    // Reached only on failure; a cancelled load sets no status here and leaves
                    // LOADING in place for onHandleIntent to replace.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, not as a load error; this catch must
                // come before the IOException one because FileNotFoundException is a subclass of
                // it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the stored status, so it reflects the last step of any instance even when no service
     * is running; returns UNKNOWN when nothing has been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(KEY_STATUS)) {
            // putStatus writes enum names, so valueOf maps them back; a stored string that is not
            // a constant name would make valueOf throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getKeyPrefix() {
        return KEY_PREFIX;
    }

    /**
     * Installs the playlist that expand and save requests work on, without loading a file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails with ERROR_SAVING before anything is
     * written; otherwise the outcome is SAVED or ERROR_SAVING, each with its matching broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy and cancel requests now see this save
            // loader, not any earlier load loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(filename, null);
                }
            }
        }
    }

    /**
     * Every status change in this class goes through here, which keeps the in-memory field and the
     * stored preference in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    private void sendSavedBroadcast(String filename) {
        Intent savedBroadcast = new Intent();
        savedBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        savedBroadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(savedBroadcast);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously, so the worker blocks until the status is stored and
                // an immediate getStatus call sees it.
                edit.commit();
            }
        }
    }

    /**
     * These checks read the stored status, so they also report a status left behind by an instance
     * that stopped mid-task.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The status extra holds the current status field, so the setStatus call made just before
     * decides which error is reported; the filename and playlist id extras are added only when
     * non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(BROADCAST_ERROR);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorBroadcast);
    }

    /**
     * Null until a load succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper uses this manager, and onHandleIntent runs only after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop a running load, but never while a save is in progress
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isExpanding() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, in the order they were
     * started.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding is
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents without this extra get a 24 h limit; createLoadIntent always passes 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename ends the request with ERROR_LOADING without creating
                // a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over a result: even if a playlist was read, a cancel flag,
                    // a cancelled loader or a cancelled expander reports CANCELLED_LOADING and
                    // leaves currentPlaylist unchanged.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist != null) {
                        Intent loadedBroadcast = new Intent();
                        loadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes current only after the cancellation check,
                        // so later expand and save intents work on it.
                        currentPlaylist = playlist;
                        loadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                        loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(loadedBroadcast);
                    } else {
                        // Reached when loadPlaylist returned null; the status extra tells
                        // receivers whether the file was stale, missing or unreadable.
                        Intent errorBroadcast = new Intent();
                        errorBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        errorBroadcast.putExtra(EXTRA_STATUS, status.name());
                        errorBroadcast.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(errorBroadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so a setCurrentPlaylist call from another thread cannot
                // change which playlist is expanded.
                final Playlist srcPlaylist = currentPlaylist;
                if (srcPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                } else {
                    final String playlistId = srcPlaylist.id;
                    // Each of the four ids defaults to 0 when absent and is passed to
                    // getStringArray, so callers must supply all of them.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is asked for through the boolean extra and skipped for an empty
                    // filename; a missing filename still reaches savePlaylist, which reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before this point ends the request before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, srcPlaylist.id);
                        return;
                    } else if (srcPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expanding, so a cancel from
                            // onStartCommand or onDestroy can reach it while expand runs.
                            expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copied from the source playlist so the expander carries them;
                                // the id and title were passed to the constructor.
                                expander.description = srcPlaylist.description;
                                expander.imageUrl = srcPlaylist.imageUrl;
                                expander.artist = srcPlaylist.artist;
                                expander.trackType = srcPlaylist.trackType;

                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }
                    // Checked before the result, so a cancelled expansion is reported as cancelled
                    // even if expand returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Receives the expanded playlist, before it replaces currentPlaylist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        Intent expandedBroadcast = new Intent();
                        expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced after the callback and before the broadcast, so receivers
                        // calling getCurrentPlaylist see the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcastManager.sendBroadcast(expandedBroadcast);

                        // The save runs on the same worker thread right after the EXPANDED
                        // broadcast, so the status moves on to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here as well as inside savePlaylist; a null current playlist or a missing
                // filename makes savePlaylist replace it with ERROR_SAVING at once.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel right away instead of waiting for the queued intents to be handled
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread while the worker may be inside
                // onHandleIntent, which is why the flags set here are volatile.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks for the whole service to stop, which leads to onDestroy.
                stopSelf();
            }
        }

        // The cancel intent is still handed to IntentService, which queues it; onHandleIntent
        // ignores it when it comes up.
        return super.onStartCommand(intent, flags, startId);
    }
}
