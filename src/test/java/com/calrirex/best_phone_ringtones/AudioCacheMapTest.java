/*
 * Checks AudioCacheMap's merge rule and its capacity-bound eviction, in which dropping a
 * downloaded item also deletes its file and reports the key to the listener.
 */
package com.calrirex.best_phone_ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Test
    public void aMergeTakesInNewItemsAndADownloadedItemWinsOverOneThatIsNot() {
        AudioCacheMap current = new AudioCacheMap(8, null);
        current.setFileName("a", "mine-a.mp3");
        current.setFileName("b", "mine-b.mp3");
        current.setDownloaded("b", true);
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setFileName("a", "other-a.mp3");
        other.setDownloaded("a", true);
        other.setFileName("b", "other-b.mp3");
        other.setFileName("c", "other-c.mp3");

        // Expected: "a" takes the other map's name because only that copy is downloaded, "b" keeps
        // this map's downloaded name, and "c" is simply added.
        current.merge(other);
        assertEquals(Arrays.asList("other-a.mp3", "mine-b.mp3", "other-c.mp3"),
            Arrays.asList(current.getFileName("a"), current.getFileName("b"), current.getFileName("c")));
    }

    @Test
    public void pastItsCapacityTheLeastRecentlyUsedItemGoesWithItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        File file = new File(map.getDirectory(), "a.mp3");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setFileName("a", "a.mp3");
        map.setDownloaded("a", true);
        map.setFileName("b", "b.mp3");
        // Touching "a" makes "b" the least recently used, so "c" evicts "b" first.
        map.getItem("a");

        map.setFileName("c", "c.mp3");
        assertFalse(map.contains("b"));
        // "b" was never downloaded, so its eviction calls no listener.
        assertTrue(deleted.isEmpty());
        // Now "a" is the oldest; being downloaded, its file is deleted and the listener gets key
        // "a" with success true.
        map.setFileName("d", "d.mp3");
        assertFalse(map.contains("a"));
        assertFalse(file.exists());
        assertEquals(Arrays.asList("a true"), deleted);
    }
}
