/*
 * Downloads files on the IntentService worker thread, one request at a time, and reports each
 * stage by a local broadcast carrying the request's extras. Cancels skip the queue: onStartCommand
 * runs on the main thread and records a cancel time per URL in cancelTimes. The worker checks
 * isCancelled before connecting, after each buffer read and after the copy. An early failure
 * leaves any existing file alone. Once writing has begun, a cancelled or failed copy has its
 * partial file deleted in finally.
 */
package com.calrirex.best_phone_ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR, each with every extra of the request. A CANCEL for a
 * URL stops the queued or running downloads of it that were requested before the cancel.
 */
public class FileDownloader extends IntentService {
    /**
     * The URL to cancel goes in EXTRA_FROM_URI, with an optional cancel time in EXTRA_TIMESTAMP.
     */
    static final String ACTION_CANCEL = "com.calrirex.best_phone_ringtones.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.calrirex.best_phone_ringtones.FileDownloader.broadcast.";
    /**
     * Time in milliseconds, compared between a cancel and a request to decide which came first.
     */
    private static final String EXTRA_TIMESTAMP = "com.calrirex.best_phone_ringtones.extra.TIMESTAMP";

    /**
     * Time of the latest cancel by URL; written on the main thread, read on the worker thread.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded at once, so the running download sees it; the intent is still queued, and
        // reaches onHandleIntent as a no-op.
        if ( (intent != null) && ACTION_CANCEL.equals(intent.getAction()) ) {
            String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (url != null) {
                // A cancel without a timestamp takes the current time, so it covers every request
                // for the URL stamped up to now. A later cancel for the same URL replaces the
                // earlier time.
                cancelTimes.put(url, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The cancel is still passed to super, which queues it like any request.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // A request is cancelled when the latest cancel for its URL is at or after the request's
        // time. A request without a timestamp counts as 0. For example, a cancel at 1000 stops
        // requests stamped 900 or 1000, but not one stamped 1001.
        return (cancelTime != null) && (cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0));
    }

    private void broadcast(String result, Intent request) {
        Intent intent = new Intent(BROADCAST_PREFIX + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so receivers can match a result to their request.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        // The message is added to the request intent itself before it is broadcast.
        request.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        broadcast("ERROR", request);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // A cancel was already recorded in onStartCommand, so nothing is left to do here.
        if ( (request == null) || ACTION_CANCEL.equals(request.getAction()) ) {
            return;
        }
        String url = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String path = request.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        if ( (url == null) || (path == null) ) {
            broadcastError(request, "No URL or path to download");
            return;
        }
        // Checked before any network use, so a request cancelled while queued ends as CANCELLED
        // without touching the file.
        if (isCancelled(request)) {
            broadcast("CANCELLED", request);
            return;
        }
        File file = new File(path);
        // Without EXTRA_OVERWRITE, an existing file is reported as an error and left as it is.
        if (file.exists() && !request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            broadcastError(request, path + " already exists");
            return;
        }
        broadcast("DOWNLOADING", request);

        HttpURLConnection connection = null;
        // writing means the file may have been opened. If complete is still false at the end,
        // finally deletes the file.
        boolean writing = false;
        boolean complete = false;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = request.getStringExtra("com.calrirex.best_phone_ringtones.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Codes from 400 up are errors. The message holds the code and the reason, for example
            // "url: HTTP 404 Not Found".
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                broadcastError(request, url + ": HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.calrirex.best_phone_ringtones.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, trimmed and lowercased.
            // "Audio/MPEG; charset=x" is checked as "audio/mpeg", so list entries match only if
            // they are lowercase.
            if ( (type != null) && (unacceptable != null) && unacceptable.contains(type.split(";")[0].trim().toLowerCase()) ) {
                broadcastError(request, url + ": unacceptable content type " + type);
                return;
            }
            // getContentLengthLong gives -1 when the length is unknown, which is reported as a
            // total of 0.
            long total = Math.max(connection.getContentLengthLong(), 0);
            long progress = 0;
            // Set before the output is opened, because FileOutputStream truncates an existing file
            // at once.
            writing = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[32 * 1024];
                for (int count; (count = in.read(buffer)) >= 0; ) {
                    // Checked after each read and before writing, so a cancel stops the copy
                    // within one buffer of 32 KiB.
                    if (isCancelled(request)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    // Each PROGRESS broadcast uses a copy of the request, so the byte counts never
                    // land on the request itself.
                    Intent progressRequest = new Intent(request);
                    progressRequest.putExtra("com.calrirex.best_phone_ringtones.extra.PROGRESS_BYTES", progress);
                    progressRequest.putExtra("com.calrirex.best_phone_ringtones.extra.TOTAL_BYTES", total);
                    broadcast("PROGRESS", progressRequest);
                }
            }
            // The loop ends either by break or at end of stream, so the cancel is checked again. A
            // cancel after the last read still ends as CANCELLED, and the file is deleted.
            if (isCancelled(request)) {
                broadcast("CANCELLED", request);
            } else {
                complete = true;
                broadcast("DOWNLOADED", request);
            }
        } catch (IOException | RuntimeException e) {
            // Runtime errors are caught too, such as the ClassCastException for a URL whose
            // connection is not HTTP.
            broadcastError(request, url + ": " + e);
        } finally {
            if (connection != null) {
                // Runs on every exit from the try, including the early returns after an HTTP or
                // content type error.
                connection.disconnect();
            }
            // no half-written file is left
            if (writing && !complete) {
                // This covers a cancel, an IOException during the copy, and a stream that fails to
                // close.
                file.delete();
            }
        }
    }
}
