/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread, one queued intent at
 * a time, and reports each outcome through local broadcasts. Every step writes a PlaylistStatus
 * both to a volatile field and to shared preferences, so other components can poll it through the
 * static getStatus helpers. The playlist in use is kept in a static field: loading or expanding
 * replaces it, while expanding and saving read it. Cancel intents are caught in onStartCommand on
 * the main thread, which flags the running loader or expander while onHandleIntent is still busy.
 */
package com.calrirex.best_phone_ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1583334829_5d5e42611e_PlaylistManager extends IntentService {
	public static final String ACTION_PREFIX = "com.calrirex.best_phone_ringtones.Audioplayer_1583334829_5d5e42611e.PlaylistManager.";

	/**
	 * The preference file name is the action prefix without its trailing period, and the status is
	 * stored there under the key STATUS.
	 */
	protected static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

	// Extras use their own prefix
	private static final String EXTRA_PREFIX = "com.calrirex.best_phone_ringtones.PlaylistManager.extra.";

	// actions
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Extras
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// Broadcast actions
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Set only from onStartCommand on the main thread and read on the worker thread, hence
	 * volatile; nothing here resets it, so it stays true for the life of this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Holds the last status written; broadcastError and the not-loaded broadcast read it to report
	 * why the job ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced by each load or save; onStartCommand and onDestroy mark whichever loader is current
	 * as cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Shared by every instance and by static callers; the loaded and expanded broadcasts and
	 * setCurrentPlaylist set it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1583334829_5d5e42611e_PlaylistManager() {
		super("Audioplayer_1583334829_5d5e42611e_PlaylistManager");
	}

	/**
	 * Builds a load request whose max age is 0, so loadPlaylist accepts the stored playlist
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1583334829_5d5e42611e_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}	

	/**
	 * Returns null when the load is cancelled, fails, is stale, or the file is missing or
	 * unreadable. On cancel the status is left as the caller set it (LOADING); a failure sets
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before loading, so age is measured from when the load started. Example: a
				// max age of 86,400,000 ms and a timestamp two hours before now give an age of
				// 7,200,000, which is FRESH; a timestamp after now gives a negative age, which is
				// STALE unless the max age is 0 or less.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
					return playlist;
				long age = now - playlistLoader.timestamp;
				// a non-positive max age accepts a playlist of any age
				if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
					playlist = playlistLoader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before the loaded broadcast goes out; currentPlaylist
					// is set only later, by sendPlaylistLoadedBroadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so it works from any component without a handle on the service,
	 * and returns UNKNOWN when nothing was saved. A stored value that is not a PlaylistStatus name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING, and the
		// error broadcast gets no filename extra when the filename was null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// While the status is SAVING, onDestroy leaves this loader's state alone, so stopping the
		// service does not mark the save cancelled.
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null)
			return;
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every status change goes through here, so the field and the stored copy stay in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putString(key, status.name());
		editor.commit();
	}

	/**
	 * The status extra lets receivers tell which failure or cancel ended the job; the filename and
	 * playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	/**
	 * Runs after stopSelf from a cancel or once the queue is empty. It marks a loader that is
	 * loading or saving as cancelled, unless the status is SAVING, and cancels an expander that is
	 * pending or expanding.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isExpanding()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	/**
	 * Called on the worker thread for each queued intent. Each branch first sets a busy status, so
	 * isLoadingOrExpanding and isSavingOrExpanding report the job while it runs.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The fallback of 86,400,000 ms, one day, applies only when the extra is absent;
			// createLoadIntent always supplies 0.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// cancelled while loading, status will be set to CANCELLED_LOADING
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())) {
				// This overrides any FRESH, STALE or error status that loadPlaylist set, and no
				// loaded broadcast is sent even if a playlist came back.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) { // SUCCESS!
				sendPlaylistLoadedBroadcast(playlist, filename);
			}
			else {
				// The status extra carries whatever loadPlaylist left, such as STALE, NOT_FOUND or
				// ERROR_LOADING, so receivers can tell these outcomes apart.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			String playlistId;
			int filesResId;
			int titlesResId;
			int descriptionsResId;
			int trackTypesResId;

			setStatus(PlaylistStatus.EXPANDING);
			// to be expanded playlist
			final Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			playlistId = playlist.id;
			// All four array ids must be supplied, because getStringArray throws
			// Resources.NotFoundException for the default 0.
			filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Only an empty filename turns the save off; a null filename with the flag set still
			// reaches savePlaylist, which reports ERROR_SAVING.
			boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist expandedPlaylist = null;

			// A cancel that arrived before expansion began ends the job here, before any resources
			// are read.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else if (playlist != null) {
				Resources res = getResources();

				if (res != null) {
					// The expander starts from the current playlist's id and title, and the next
					// lines copy its artist, image, description and track type, so only the tracks
					// come from the resource arrays.
					playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (playlistExpander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						playlistExpander.artist = playlist.artist;
						playlistExpander.imageUrl = playlist.imageUrl;
						playlistExpander.description = playlist.description;
						playlistExpander.trackType = playlist.trackType;
						expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
					}
				}
			}
			// A cancel during expansion, from onStartCommand or onDestroy, wins even if expand
			// returned a result.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} 
			if (expandedPlaylist != null) { // SUCCESS!
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the expanded playlist. The broadcast then makes it current before
				// it is saved.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				sendPlaylistExpandedBroadcast(expandedPlaylist);
				// Saving comes after the broadcast, so the status goes from EXPANDED to SAVING and
				// then to SAVED or ERROR_SAVING.
				if (saveAfter)
					savePlaylist(expandedPlaylist, filename);
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current at this moment; a null one ends as ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	private void sendPlaylistLoadedBroadcast(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before sending, so receivers calling getCurrentPlaylist see
			// the new playlist.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void sendPlaylistExpandedBroadcast(Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// As with the loaded broadcast, the expanded playlist becomes current before receivers
			// are told, so a later save writes it.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled  = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
