package com.calrirex.best_phone_ringtones;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

/**
 * Reads the tags of a downloaded file with MediaMetadataRetriever on a worker thread and answers
 * the callback there. When the file can't be read, the callback gets the path and an error code,
 * and onFailure then runs on the main thread. A cancelled request answers nothing more.
 */
final class TrackInfoRequest {
    static final int FILE_MISSING = -1;
    static final int FILE_UNREADABLE = -3;

    private final String path;
    private final TrackCallback callback;
    private final Runnable onFailure;
    private volatile boolean cancelled;

    TrackInfoRequest(String path, TrackCallback callback, Runnable onFailure) {
        this.path = path;
        this.callback = callback;
        this.onFailure = onFailure;
    }

    void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                read();
            }
        }, "TrackInfoRequest").start();
    }

    void cancel() {
        cancelled = true;
    }

    private void read() {
        if (!new File(path).isFile()) {
            fail(FILE_MISSING);
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        TrackInfo info;
        try {
            retriever.setDataSource(path);
            info = new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
        } catch (RuntimeException e) {
            fail(FILE_UNREADABLE);
            return;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // nothing more to free
            }
        }
        if (!cancelled) {
            callback.onTrackInfo(info);
        }
    }

    private void fail(int trackError) {
        if (!cancelled) {
            callback.onTrackError(path, trackError);
            new Handler(Looper.getMainLooper()).post(onFailure);
        }
    }
}
