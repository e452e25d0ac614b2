package com.calrirex.best_phone_ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads through AudioCacheService and FileDownloader from an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * 100 KB of zeros; only its length is checked.
     */
    private static final byte[] AUDIO = new byte[100 * 1024];
    private HttpServer server;
    private final AtomicInteger fetches = new AtomicInteger();
    private volatile String accept;
    /**
     * Holds a /slow response mid-body until counted down; tearDown counts it down so a waiting
     * handler thread does not outlast the test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private AndroidHost host;
    private AudioCacheService service;
    private List<Intent> results;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back in url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            fetches.incrementAndGet();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of -1 sends no body.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, path.startsWith("/missing") ? -1 : AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/slow")) {
                    out.write(AUDIO, 0, 1024);
                    out.flush();
                    // Waits at most 10 seconds, then sends the rest even if never released.
                    release.await(10, TimeUnit.SECONDS);
                    out.write(AUDIO, 1024, AUDIO.length - 1024);
                } else if (!path.startsWith("/missing")) {
                    out.write(AUDIO);
                }
            } catch (InterruptedException | java.io.IOException e) {
                // the client went away
            }
        });
        server.start();
        host = new AndroidHost();
        service = host.service(AudioCacheService.class);
        results = host.listen(AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
            AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_SAVED);
        service.setCurrent("cache");
        // The missing cache file gives an ERROR broadcast; clearing it leaves results to the
        // tests.
        host.pumpUntil(() -> AndroidHost.actions(results).contains("ERROR"));
        results.clear();
    }

    @After
    public void tearDown() throws Exception {
        release.countDown();
        host.close();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void awaitStatus(final String url, final CacheItem.Status status) {
        // Polled between pumps, since the download runs on its own thread.
        host.pumpUntil(() -> service.getItem(url).status == status);
    }

    @Test
    public void downloadsIntoTheCacheOnceAndThenAnswersFromIt() throws Exception {
        String url = url("/tone.mp3");
        final AtomicInteger autoplayed = new AtomicInteger();
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                autoplayed.incrementAndGet();
            }
        }, new IntentFilter("autoplay"));
        // The download fires this broadcast when it ends; the receiver above counts it, and the
        // test expects exactly one.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(service.download(url, false, true, autoplay));
        // A foreground notification exists as soon as download returns, before any pumping.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        host.pumpUntil(() -> AndroidHost.actions(results).contains("SAVED"));

        // The three broadcasts arrive in this order, SAVED showing the cache file was written
        // after the download.
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED"), AndroidHost.actions(results));
        File file = new File(service.getItemPath(url));
        assertEquals(new File(service.getCacheDirectory(), "tone.mp3"), file);
        assertEquals(AUDIO.length, file.length());
        assertTrue(service.containsItem(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
        assertEquals("audio/*", accept);
        assertEquals(1, autoplayed.get());
        assertTrue(shadowOf(service).isForegroundStopped());
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The download notification is gone once the download ends.
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        assertTrue(AudioCacheLoader.read(host.app, "cache").isDownloaded(url));

        results.clear();
        // A second download of a cached URL answers from the cache: only ALREADY_IN_CACHE, the
        // server still saw one fetch, and no foreground service remains.
        assertTrue(service.download(url, false, false, null));
        host.pumpUntil(() -> true);
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), AndroidHost.actions(results));
        assertEquals(1, fetches.get());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aCancelledDownloadLeavesNoFile() {
        String url = url("/slow.mp3");
        service.download(url, false, false, null);
        // The /slow handler is blocked on the latch, so the cancel lands mid-download.
        awaitStatus(url, CacheItem.Status.DOWNLOADING);
        service.cancelDownload(url);
        // The cancel travels as an intent to FileDownloader; releasing the server only once it is
        // delivered keeps the body unfinished until the cancel is in.
        host.pumpUntil(() -> host.delivered.stream().anyMatch(intent -> FileDownloader.ACTION_CANCEL.equals(intent.getAction())));
        release.countDown();
        awaitStatus(url, CacheItem.Status.CANCELLED);
        assertFalse(new File(service.getItemPath(url)).exists());
        assertFalse(service.containsItem(url));
    }

    @Test
    public void aFailedDownloadIsAnErrorWithItsMessage() {
        // A 404 and a 200 with a text/html type must both end as ERROR with no file left.
        for (String path : Arrays.asList("/missing.mp3", "/page.html")) {
            String url = url(path);
            results.clear();
            service.download(url, false, false, null);
            awaitStatus(url, CacheItem.Status.ERROR);
            host.pumpUntil(() -> AndroidHost.actions(results).contains("ERROR"));
            Intent error = null;
            // Keeps the last ERROR broadcast, skipping other actions in results.
            for (Intent intent : results) {
                error = intent.getAction().equals(AudioCacheService.BROADCAST_ERROR) ? intent : error;
            }
            assertEquals(url, error.getStringExtra(AudioCacheService.EXTRA_FILE));
            assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE), error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE)
                .contains(path.endsWith(".html") ? "text/html" : "404"));
            assertFalse(new File(service.getItemPath(url)).exists());
        }
    }

    @Test
    public void aDownloadForACacheNoLongerCurrentIsWrittenIntoThatCachesFile() throws Exception {
        String url = url("/tone.mp3");
        service.download(url, false, false, null);
        // Switches the current cache while the download is still running.
        service.setCurrent("other");
        host.pumpUntil(() -> AndroidHost.actions(results).contains("DOWNLOADED"));
        // The finished item is not in the now-current "other" cache but is recorded as downloaded
        // in the saved file of "cache", with the full file at its path.
        assertFalse(service.isCached(url));
        AudioCacheMap first = AudioCacheLoader.read(host.app, "cache");
        assertTrue(first.isDownloaded(url));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getStatus(url));
        assertEquals(AUDIO.length, new File(first.getPath(url)).length());
    }
}
