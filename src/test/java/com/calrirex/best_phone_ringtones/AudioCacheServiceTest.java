/*
 * Drives AudioCacheService through AndroidHost: commands are started as intents, pumpUntil hands
 * them to the one service instance, and each test waits on the local broadcasts that setUp
 * collects. Cache files are written with AudioCacheSaver and read back with AudioCacheLoader to
 * check what the service stored. Tests cover loading and merging a current cache, saving with and
 * without the only-if-changed flag, deleting files, prefetching, and item queries with their
 * status broadcasts.
 */
package com.calrirex.best_phone_ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String A = "http://localhost/a.mp3";
    private static final String B = "http://localhost/b.mp3";
    private AndroidHost host;
    private AudioCacheService service;
    private List<Intent> results;

    @Before
    public void setUp() {
        host = new AndroidHost();
        service = host.service(AudioCacheService.class);
        // Registered before any test step, so results gathers every broadcast of these actions in
        // order; tests clear it before awaiting a later one.
        results = host.listen(AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_ERROR,
            AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_STATUS_CHANGE);
    }

    @After
    public void tearDown() throws Exception {
        // Destroys the service and clears the app's statics so the next test starts fresh.
        host.close();
    }

    private void await(final String action) {
        // Pumps intents and the main looper until a broadcast whose action ends in the given
        // suffix arrives, or fails at the host's time limit.
        host.pumpUntil(() -> AndroidHost.actions(results).contains(action));
    }

    /**
     * Makes name the current cache, which has no file yet.
     */
    private void makeCurrent(String name) {
        service.setCurrent(name);
        // With no saved file for the name, setting it current ends in an ERROR broadcast. Waiting
        // for it and clearing results keeps it out of the test's own checks.
        await("ERROR");
        results.clear();
    }

    private Intent command(String action, String filename) {
        return new Intent(action, null, host.app, AudioCacheService.class).putExtra(AudioCacheService.EXTRA_FILENAME, filename);
    }

    /**
     * A cache file holding each URL as downloaded to a file of its own.
     */
    private void saveCacheFile(String name, String... urls) throws Exception {
        AudioCacheMap map = new AudioCacheMap(8, null);
        for (String url : urls) {
            map.setFileName(url, url.substring(url.lastIndexOf('/') + 1));
            map.setDownloaded(url, true);
        }
        // Written straight to the app file, so the service learns of it only by loading.
        AudioCacheSaver.write(host.app, name, map);
    }

    private File cachedFile(String url, String fileName) throws Exception {
        // Creates an empty file in the service's cache folder and marks the URL downloaded in the
        // in-memory cache "cache", which makeCurrent must have made current first.
        File file = new File(service.getCacheDirectory(), fileName);
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        AudioCacheMap current = AudioCacheService.getCache("cache");
        current.setFileName(url, fileName);
        current.setDownloaded(url, true);
        return file;
    }

    @Test
    public void makingACacheCurrentLoadsItsFileAndKeepsWhatWasGatheredMeanwhile() throws Exception {
        saveCacheFile("cache", A);
        String early = "http://localhost/early.mp3";
        // State recorded before setCurrent and while the load runs must both survive the load.
        service.updateState(early, CacheItem.Status.QUEUED);
        service.setCurrent("cache");
        service.updateState(B, CacheItem.Status.QUEUED);
        await("LOADED");
        assertTrue(service.containsItem(A));
        assertEquals(CacheItem.Status.QUEUED, service.getItem(B).status);
        assertEquals(CacheItem.Status.QUEUED, service.getItem(early).status);

        String c = "http://localhost/c.mp3";
        // Replaces the file with one holding only c; the second load merges it in, so A, loaded
        // earlier, stays.
        saveCacheFile("cache", c);
        results.clear();
        host.app.startService(command(AudioCacheService.ACTION_LOAD_CACHE, "cache"));
        await("LOADED");
        assertTrue(service.containsItem(c));
        assertTrue(service.containsItem(A));
        assertTrue(service.isCached(B));
    }

    @Test
    public void savesTheCacheAndOnlyIfChangedSavesOnlyAfterAChange() throws Exception {
        makeCurrent("cache");
        service.updateState(A, CacheItem.Status.QUEUED);
        host.app.startService(command(AudioCacheService.ACTION_SAVE_CACHE, "cache"));
        await("SAVED");
        assertTrue(AudioCacheLoader.read(host.app, "cache").contains(A));

        // Built once and started twice; the first start follows no change since the last save.
        Intent onlyIfChanged = command(AudioCacheService.ACTION_SAVE_CACHE, "").putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
        host.delivered.clear();
        host.app.startService(onlyIfChanged);
        // pumpUntil returns once a pass delivers nothing, so delivered then holds every started
        // intent; a count of one shows the command started nothing further.
        host.pumpUntil(() -> true);
        assertEquals(1, host.delivered.size());

        service.updateState(B, CacheItem.Status.QUEUED);
        results.clear();
        host.app.startService(onlyIfChanged);
        await("SAVED");
        assertTrue(AudioCacheLoader.read(host.app, "cache").contains(B));
    }

    @Test
    public void deletesACachedFileAndTheFileOfAnItemDroppedPastTheCapacity() throws Exception {
        makeCurrent("cache");
        File a = cachedFile(A, "a.mp3");
        host.app.startService(new Intent(AudioCacheService.ACTION_DELETE, null, host.app, AudioCacheService.class)
            .putExtra(AudioCacheService.EXTRA_FROM_URI, A));
        await("DELETED");
        assertFalse(a.exists());
        // The delete removes the item, yet isCached still answers true for A.
        assertFalse(service.containsItem(A));
        assertTrue(service.isCached(A));

        File b = cachedFile(B, "b.mp3");
        results.clear();
        // defaultCacheSize new READY items push B, the oldest, past the capacity; being
        // downloaded, its file is deleted and a DELETED broadcast names its URL.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            service.updateState("http://localhost/" + i, CacheItem.Status.READY);
        }
        await("DELETED");
        assertFalse(b.exists());
        // results was cleared just before, so the first broadcast is the one for B.
        assertEquals(B, results.get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertFalse(service.isCached(B));
    }

    private boolean notFound(String name) {
        return host.app.getSharedPreferences(AudioCacheService.NAME, Context.MODE_PRIVATE).getBoolean(AudioCacheService.PREF_NOTFOUND + name, false);
    }

    @Test
    public void aPrefetchedCacheIsMergedInAndNotLoadedAgain() throws Exception {
        makeCurrent("cache");
        saveCacheFile("old", B);
        service.prefetch("old");
        await("LOADED");
        assertTrue(service.containsItem(B));
        // Waits for the prefetched cache's file to be removed after the merge.
        host.pumpUntil(() -> !host.app.getFileStreamPath("old").exists());

        service.prefetch("missing");
        // Prefetching a name with no file sets its not-found preference. "old" carries the flag
        // too, so prefetching it again starts no intent at all.
        host.pumpUntil(() -> notFound("missing"));
        assertTrue(notFound("old"));
        host.delivered.clear();
        service.prefetch("old");
        host.pumpUntil(() -> true);
        assertEquals(0, host.delivered.size());
    }

    @Test
    public void itemsAreQueriedAndUpdatedWithStatusBroadcasts() {
        makeCurrent("cache");
        service.download(A, false, false, null);
        service.download("http://localhost/other/a.mp3", false, false, null);
        assertEquals("a.mp3", service.getItemFileName(A));
        // A second URL with the same last segment gets a numbered name rather than reusing a.mp3.
        assertEquals("a-1.mp3", service.getItemFileName("http://localhost/other/a.mp3"));
        assertEquals(new File(service.getCacheDirectory(), "a.mp3").getPath(), service.getItemPath(A));
        assertTrue(service.getCacheDirectory().endsWith("Ringtones"));

        service.updateItem(A, 30000, CacheItem.Status.DOWNLOADING);
        service.updateItem(A, 1500);
        service.updateFlag(A, true);
        service.updateState(A, CacheItem.Status.DOWNLOADING);
        service.updateState(A, CacheItem.Status.READY);
        CacheItem item = service.getItem(A);
        assertEquals(Arrays.asList(30000, 1500, CacheItem.Status.READY), Arrays.asList(item.duration, item.currentTime, item.status));
        assertTrue(service.containsItem(A));
        assertTrue(service.isCached(A));
        assertFalse(service.isCached(B));
        assertFalse(service.containsItem(B));

        // Local broadcasts are posted through the main looper, so it is idled before reading
        // results.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> changes = new ArrayList<>();
        for (Intent intent : results) {
            if (intent.getStringExtra(AudioCacheService.EXTRA_FILE).equals(A)) {
                changes.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
            }
        }
        // Exactly three broadcasts name A, one per status reached, though six calls changed it.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "READY"), changes);
    }
}
