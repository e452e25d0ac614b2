/*
 * Runs playlist load, expand and save requests one at a time as an IntentService, and reports each
 * outcome through local broadcasts. Each step records a PlaylistStatus in a volatile field and in
 * private SharedPreferences, so the static readStatus helpers let other components check progress
 * without binding to the service. A static current playlist is shared between actions: load and
 * expand replace it when they broadcast success, and expand and save work on whatever it holds.
 * Cancel intents are acted on in onStartCommand on the main thread, flagging the active loader and
 * expander while onHandleIntent is still running on the worker thread.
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

public class Audioplayer_1583332778_bcfc9ddf65_PlaylistManager extends IntentService
{
	public static final String ACTION_CANCEL = "com.calrirex.best_phone_ringtones.Audioplayer_1583332778_bcfc9ddf65.PlaylistManager.action.CANCEL";

	public static final String ACTION_EXPAND = "com.calrirex.best_phone_ringtones.Audioplayer_1583332778_bcfc9ddf65.PlaylistManager.action.EXPAND";

	public static final String ACTION_LOAD = "com.calrirex.best_phone_ringtones.Audioplayer_1583332778_bcfc9ddf65.PlaylistManager.action.LOAD";

	public static final String ACTION_SAVE = "com.calrirex.best_phone_ringtones.Audioplayer_1583332778_bcfc9ddf65.PlaylistManager.action.SAVE";

	/**
	 * One day: 1000 * 60 * 60 * 24 = 86,400,000 ms, used when a load intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24L;

	public static final String BROADCAST_ERROR = "com.calrirex.best_phone_ringtones.Audioplayer_1583332778_bcfc9ddf65.PlaylistManager.broadcast.ERROR";

	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.calrirex.best_phone_ringtones.Audioplayer_1583332778_bcfc9ddf65.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.calrirex.best_phone_ringtones.Audioplayer_1583332778_bcfc9ddf65.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.calrirex.best_phone_ringtones.Audioplayer_1583332778_bcfc9ddf65.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_SAVED = "com.calrirex.best_phone_ringtones.Audioplayer_1583332778_bcfc9ddf65.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Static, so it outlives each service instance and is shared by every action and by the static
	 * accessors below.
	 */
	private static Playlist _currentPlaylist;

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calrirex.best_phone_ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_FILENAME = "com.calrirex.best_phone_ringtones.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_FILES_RES_ID = "com.calrirex.best_phone_ringtones.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.calrirex.best_phone_ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_PLAYLIST_ID = "com.calrirex.best_phone_ringtones.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_STATUS = "com.calrirex.best_phone_ringtones.PlaylistManager.extra.STATUS";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calrirex.best_phone_ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_TITLES_RES_ID = "com.calrirex.best_phone_ringtones.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.calrirex.best_phone_ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String PREFERENCES_NAME = "com.calrirex.best_phone_ringtones.Audioplayer_1583332778_bcfc9ddf65.PlaylistManager";

	private static final String PREFERENCES_KEY_STATUS = "STATUS";

	private static final String _tag = "Audioplayer_1583332778_bcfc9ddf65_PlaylistManager";

	/**
	 * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
	 * hence volatile.
	 */
	private volatile boolean _cancelled;

	/**
	 * Kept in a field so onStartCommand and onDestroy can cancel an expansion that onHandleIntent
	 * started.
	 */
	private volatile Playlist.PlaylistExpander _expander;

	private volatile Playlist.PlaylistLoader _loader;

	/**
	 * Mirrors the persisted status; broadcastError copies this value, so setStatus must run before
	 * any error broadcast.
	 */
	private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager _broadcastManager;

	public Audioplayer_1583332778_bcfc9ddf65_PlaylistManager()
	{
		super(_tag);
	}

	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1583332778_bcfc9ddf65_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is missing, stale, unreadable, cancelled or failed, and the
	 * status records which case applied. A cancelled loader leaves the status at LOADING, for the
	 * caller to report.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		Playlist playlist = null;
		_loader = new Playlist.PlaylistLoader();
		if (_loader != null)
		{
			try
			{
				// The clock is read before loading, so load time does not count toward the file's
				// age.
				final long now = System.currentTimeMillis();
				_loader.load(this, filename);
				if (!(_loader.isCancelled()) && !(_loader.hasFailed()))
				{
					// Example: with the default max age of 86,400,000 ms, a timestamp 90,000,000
					// ms before now gives STALE. A timestamp after now gives a negative dt, which
					// is also STALE.
					final long dtMillisecs = (now - (_loader.timestamp));
					if ((maxAgeMillisecs <= 0) || ((dtMillisecs >= 0) && (dtMillisecs <= maxAgeMillisecs)))
					{
						// Only this branch yields a playlist and sets FRESH, so every other path
						// returns null.
						playlist = _loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (_loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Static so callers outside the service can read the status, given any ContextWrapper.
		final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains(PREFERENCES_KEY_STATUS))
		{
			// The stored text must be a PlaylistStatus constant name, because valueOf throws
			// otherwise. writeStatus always stores status.name().
			status = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPreferencesName()
	{
		return PREFERENCES_NAME;
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		_currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// A null playlist, or a null or empty filename, skips the save and goes straight to
		// ERROR_SAVING with an error broadcast.
		if ((playlist != null) && (filename != null) && !("".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			_loader = new Playlist.PlaylistLoader(playlist);
			if (_loader == null)
			{
				return;
			}
			try
			{
				_loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here keeps the error status and broadcast below for the failed cases
				// only.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(final PlaylistStatus status)
	{
		_status = status;
		// Every status change is persisted as well, so the static is* queries see the latest step.
		writeStatus(PREFERENCES_KEY_STATUS, status);
	}

	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, _status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		// The intent goes through LocalBroadcastManager, so only receivers inside this app get it.
		_broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(final Playlist playlist)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Replacing the shared playlist before broadcasting means a receiver that reacts by
		// starting expand or save acts on this playlist. The playlist must be non-null because its
		// id is read.
		_currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		_broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		_currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		_broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(final String filename, final PlaylistStatus status)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		_broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		_broadcastManager.sendBroadcast(intent);
	}

	private void writeStatus(final String key, final PlaylistStatus status)
	{
		final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before setStatus returns.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist()
	{
		return _currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		// These checks use the persisted status rather than _status, so they work without a
		// service instance.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		_broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the loader is not marked cancelled; a pending or running expander is
		// cancelled either way.
		if (_status != PlaylistStatus.SAVING)
		{
			if ((_loader != null) && (_loader.isLoading() || _loader.isSaving()))
			{
				_loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if ((_expander != null) && (_expander.isPending() || _expander.isExpanding()))
		{
			_expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored first, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent passes 0; the one-day default applies only to load intents
				// built without the extra.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// The cancellation check overrides whatever status loadPlaylist set. Even a
					// FRESH load ends as CANCELLED_LOADING, after AudioService has already been
					// notified.
					if (_cancelled || ((_loader != null) && _loader.isCancelled()) || ((_expander != null) && _expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							broadcastPlaylistLoaded(filename, playlist);
						}
						else
						{
							// Here _status holds STALE, NOT_FOUND or ERROR_LOADING.
							broadcastPlaylistNotLoaded(filename, _status);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the shared current playlist, so a playlist must already
				// have been loaded or set.
				final Playlist source = getCurrentPlaylist();
				String playlistId = null;
				Playlist expanded = null;
				if (source != null)
				{
					playlistId = source.id;
					// A resource id that is absent from the intent arrives as 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the flag set the save
					// still runs and savePlaylist reports ERROR_SAVING.
					final boolean saveAfterExpanding = ((!("".equals(filename))) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
					if (_cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					else if (source != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The expanded playlist keeps the source's id and title, and its
							// description, image URL, artist and track type.
							_expander = new Playlist.PlaylistExpander(source.id, source.title);
							if (_expander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								_expander.description = source.description;
								_expander.imageUrl = source.imageUrl;
								_expander.artist = source.artist;
								_expander.trackType = source.trackType;
								expanded = _expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
							}
						}
					}
					// A cancel that arrives while expand runs is checked here, after the expander
					// returns, and replaces any result with CANCELLED_EXPANDING.
					if ((_expander != null) && _expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
					}
					else
					{
						if (expanded != null)
						{
							// Order on success: EXPANDED status, AudioService notice, broadcast
							// (which replaces the current playlist), then the optional save. The
							// save's own status then overwrites EXPANDED.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expanded);
							broadcastPlaylistExpanded(expanded);
							if (saveAfterExpanding)
							{
								savePlaylist(expanded, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, source.id);
						}
					}
				}
				else
				{
					// With no source playlist, playlistId is still null, so the error broadcast
					// carries no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// SAVING is stored before the current playlist is read; savePlaylist sets it again
				// only when its arguments pass the check.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				// onStartCommand runs on the main thread while onHandleIntent may be busy on the
				// worker thread. So cancellation flags the shared loader and expander directly
				// instead of waiting for the queue.
				_cancelled = true;
				if (_loader != null)
				{
					_loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (_expander != null)
				{
					_expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, and reaches the empty branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
