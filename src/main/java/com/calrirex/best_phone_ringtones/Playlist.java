/*
 * Holds a playlist's fields and tracks, with two helpers that fill one. PlaylistLoader saves to
 * and loads from a private app file in one fixed binary order: a timestamp, six strings from id to
 * track type, a track count, then four strings per track. Load must read exactly what save writes.
 * Its volatile state reports progress, and CANCELLED set from another thread stops a load between
 * tracks. PlaylistExpander builds tracks from parallel arrays and copies them into a fresh
 * Playlist.
 */
package com.calrirex.best_phone_ringtones;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks.
 */
public class Playlist {
    public final String id;
    public final String title;
    public String description;
    public String imageUrl;
    public String artist;
    public String trackType;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Loads a playlist from, or saves one to, a file in the app's files folder. state may be set
     * to CANCELLED from another thread; a load then stops.
     */
    public static class PlaylistLoader {
        public enum LoadState {
            PENDING, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED
        }

        /**
         * Volatile so that a CANCELLED written by another thread is seen by the track loop in
         * load. Load and save overwrite it on entry, so a cancel set before load starts has no
         * effect.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * Wall-clock milliseconds of the save.
         */
        public long timestamp;
        /**
         * Null after the no-arg constructor until a load completes; save reads every field of it
         * and so needs it set.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.LOADING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                // Read in the same order save writes; strings saved from null come back as empty
                // strings, not null.
                timestamp = in.readLong();
                Playlist loaded = new Playlist(in.readUTF(), in.readUTF());
                loaded.description = in.readUTF();
                loaded.imageUrl = in.readUTF();
                loaded.artist = in.readUTF();
                loaded.trackType = in.readUTF();
                // A zero or negative count reads no tracks; a truncated file throws EOFException,
                // an IOException, which the catch turns into FAILED.
                for (int count = in.readInt(); count > 0; count--) {
                    if (isCancelled()) {
                        // Returns with the stream closed, playlist unchanged and state left
                        // CANCELLED.
                        return;
                    }
                    loaded.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                // Published only after every track is read, so a failed or cancelled load never
                // exposes a partial playlist.
                playlist = loaded;
                state = LoadState.LOADED;
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoadState.SAVING;
            // Taken before writing, so it changes even when the save fails.
            timestamp = System.currentTimeMillis();
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                out.writeLong(timestamp);
                for (String field : new String[] { playlist.id, playlist.title, playlist.description, playlist.imageUrl, playlist.artist, playlist.trackType }) {
                    // writeUTF throws on null, hence text. A string over 65535 encoded bytes
                    // throws UTFDataFormatException, an IOException, and the save ends FAILED.
                    out.writeUTF(text(field));
                }
                out.writeInt(playlist.tracks.size());
                for (AudioItem track : playlist.tracks) {
                    for (String field : new String[] { track.file, track.title, track.description, track.trackType }) {
                        out.writeUTF(text(field));
                    }
                }
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            // Set only after the stream is closed; an IOException from flushing on close is caught
            // above too, so SAVED means the write finished.
            state = LoadState.SAVED;
        }

        private static String text(String value) {
            return (value != null) ? value : "";
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        /**
         * The loaded playlist, or the one being saved.
         */
        public Playlist toPlaylist(Context context) {
            // The context is unused.
            return playlist;
        }
    }

    /**
     * Builds a playlist's tracks from parallel string arrays, one track per file; it can be
     * cancelled from another thread.
     */
    public static class PlaylistExpander {
        private final String id;
        private final String title;
        public String description;
        public String imageUrl;
        public String artist;
        public String trackType;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            // files sets the track count; shorter arrays yield empty strings through at. A cancel
            // stops further tracks while keeping those already added.
            for (int i = 0; (i < files.length) && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            // Set even after a cancel, so isExpanding then turns false.
            finished = true;
            return this;
        }

        private static String at(String[] values, int index) {
            return (index < values.length) ? values[index] : "";
        }

        public Playlist toPlaylist() {
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.artist = artist;
            playlist.trackType = trackType;
            // Copies the tracks as they stand now; a later expand does not change this playlist.
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * A cancel before expand makes this false, and expand then adds no track.
         */
        public boolean isPending() {
            return !started && !cancelled;
        }

        public boolean isExpanding() {
            return started && !finished;
        }
    }
}
