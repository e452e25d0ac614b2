/*
 * Shows the current playlist as a two-column grid and connects it to the playlist manager and the
 * cache service. onCreate registers for the playlist broadcasts and then starts the load. A
 * not-loaded reply builds a new playlist and asks the manager to expand it from string arrays and
 * save it. A loaded or expanded reply copies the manager's current tracks into the list. Through
 * the bound AudioCacheService, a tap downloads a track and a long press shows its info. The track
 * fields, trackInfoText and the pending request are shared with static helpers that the info
 * request's callbacks use.
 */
package com.calrirex.best_phone_ringtones;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen, and the app's launcher. It lists the tracks of the current playlist; a tap
 * downloads a track through AudioCacheService, a long press shows the track's info (dialog 2,
 * with dialog 3 while the info is read).
 */
public class Audioplayer_1583554278_0d63a16979 extends Activity {
    /**
     * Passed to both the load request and the expand request, which saves under it.
     */
    static final String PLAYLIST_FILENAME = "playlist";
    /**
     * The cache name given to the bound service on every connect.
     */
    static final String CACHE_FILENAME = "audio_cache";

    /**
     * These track fields fill the track_info string in buildTrackInfoText. trackTitle becomes
     * dialog 2's title.
     */
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackGenre = "";
    String trackNotes = "";
    String trackDescription = "";
    /**
     * Set once the track fields hold the info that dialog 2 shows.
     */
    boolean trackInfoAvailable;
    /**
     * Path of a file whose info could not be read; a long press on it goes straight to dialog 2.
     */
    String failedTrackPath;
    /**
     * This is dialog 2's message. It is read only when the dialog is built.
     */
    private String trackInfoText = "";
    /**
     * At most one request is pending. showTrackInfo and onDestroy end it through
     * cancelTrackInfoRequest.
     */
    private TrackInfoRequest trackInfoRequest;
    /**
     * Null until onServiceConnected and again after a disconnect. Every use in this class checks
     * for null.
     */
    AudioCacheService audioCacheService;
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();

    /**
     * Both the loaded and the expanded broadcasts take the else branch. They read the manager's
     * current playlist, not the intent.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audioplayer_1583554278_0d63a16979_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                // first run, or no saved playlist: make one from the string arrays and save it
                Audioplayer_1583554278_0d63a16979_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_FILENAME, getString(R.string.app_name)));
                // The EXPAND action is built from the manager's key prefix. The four resource ids
                // name the string arrays the tracks are made from.
                Intent expand = new Intent(Audioplayer_1583554278_0d63a16979_PlaylistManager.getKeyPrefix() + "action.EXPAND", null,
                    context, Audioplayer_1583554278_0d63a16979_PlaylistManager.class);
                expand.putExtra(Audioplayer_1583554278_0d63a16979_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
                expand.putExtra(Audioplayer_1583554278_0d63a16979_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
                expand.putExtra(Audioplayer_1583554278_0d63a16979_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
                expand.putExtra(Audioplayer_1583554278_0d63a16979_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
                expand.putExtra(Audioplayer_1583554278_0d63a16979_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
                expand.putExtra(Audioplayer_1583554278_0d63a16979_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
                startService(expand);
            } else {
                // The whole list is replaced, since the new playlist may differ in length and
                // order, so every cell is rebound.
                tracks.clear();
                tracks.addAll(Audioplayer_1583554278_0d63a16979_PlaylistManager.getCurrentPlaylist().tracks);
                adapter.notifyDataSetChanged();
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to LocalBinder to reach the service object in this process. The
            // cast is unchecked only for its type argument.
            audioCacheService = ((LocalBinder<AudioCacheService>) binder).getService();
            audioCacheService.setCurrent(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // From here on, taps do nothing and long presses show only the title and description,
            // until the service connects again.
            audioCacheService = null;
        }
    };

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
            // ViewHolder is abstract, which is why an empty anonymous subclass is used.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // item is final so the listeners capture this binding's track. A recycled cell gets
            // new listeners when it is bound again.
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadDefault(item.file);
                    }
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showTrackInfo(item);
                    // Returning true consumes the long press, so the click listener does not also
                    // fire.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        list.setAdapter(adapter);
        setContentView(list);

        IntentFilter filter = new IntentFilter(Audioplayer_1583554278_0d63a16979_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1583554278_0d63a16979_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1583554278_0d63a16979_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts, so the receiver is in place when the reply comes.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1583554278_0d63a16979_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
        // audioCacheService stays null until cacheConnection is called back.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // The pending info request is ended before the receiver and the service connection go
        // away.
        cancelTrackInfoRequest(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * A downloaded track's info is read from its file; a track that is not downloaded, or whose
     * file failed before, shows its title and description only.
     */
    void showTrackInfo(AudioItem item) {
        // A path is asked for only when the cache holds the URL. Otherwise path stays null and the
        // plain dialog is shown.
        String path = ( (audioCacheService != null) && audioCacheService.containsItem(item.file) ) ? audioCacheService.getItemPath(item.file) : null;
        // A file whose info failed earlier is not read again on later long presses.
        if ( (path == null) || path.equals(failedTrackPath) ) {
            new ShowTrackDialogTask(this, item).run();
        } else {
            // Any earlier request is ended before a new one replaces it, so only the latest long
            // press fills the track fields.
            cancelTrackInfoRequest(this);
            // Dialog 3 is an indeterminate progress dialog, shown while the file is read.
            showDialog(3);
            trackInfoRequest = new TrackInfoRequest(path, new TrackCallbackAdapter(this, item), new TrackInfoErrorTask(this));
            trackInfoRequest.start();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // The activity builds this only on the first showDialog(2). Later changes to
            // trackTitle or trackInfoText need removeTrackInfoDialog first.
            return new AlertDialog.Builder(this).setTitle(trackTitle).setMessage(trackInfoText).create();
        } else if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Called on the request's worker thread: a file without tags gives a null result.
     */
    static void postTrackInfo(final Audioplayer_1583554278_0d63a16979 audioplayer, AudioItem item, TrackInfo info) {
        // The result is null only when artist, album and genre are all missing. Any missing field
        // becomes an empty string: artist "A" with no album or genre gives ("A", "", "").
        final TrackInfoResult result = ( (info.artist == null) && (info.album == null) && (info.genre == null) ) ? null
            : new TrackInfoResult(text(info.artist), text(info.album), text(info.genre));
        // The handler is made on the worker thread, but onTrackInfoReady runs on the UI thread,
        // where fields and dialogs may be changed.
        final TrackInfoLoadedHandler handler = new TrackInfoLoadedHandler(audioplayer, item);
        audioplayer.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handler.onTrackInfoReady(result);
            }
        });
    }

    /**
     * Turns null into an empty string, so no field of the info is shown as "null".
     */
    private static String text(String value) {
        return (value != null) ? value : "";
    }

    /**
     * Builds dialog 2's text from the track fields.
     */
    static void buildTrackInfoText(Audioplayer_1583554278_0d63a16979 audioplayer) {
        // The format arguments are passed in the order artist, album, genre, notes, description.
        audioplayer.trackInfoText = audioplayer.getString(R.string.track_info, audioplayer.trackArtist,
            audioplayer.trackAlbum, audioplayer.trackGenre, audioplayer.trackNotes, audioplayer.trackDescription);
    }

    /**
     * Ends the pending track info request.
     */
    static void cancelTrackInfoRequest(Audioplayer_1583554278_0d63a16979 audioplayer) {
        if (audioplayer.trackInfoRequest != null) {
            // Clearing the field after cancel makes a second call do nothing.
            audioplayer.trackInfoRequest.cancel();
            audioplayer.trackInfoRequest = null;
        }
    }

    /**
     * Drops dialog 2, so that it is built anew with the current track fields.
     */
    static void removeTrackInfoDialog(Audioplayer_1583554278_0d63a16979 audioplayer) {
        // removeDialog also dismisses dialog 2 if it is showing.
        audioplayer.removeDialog(2);
    }
}
