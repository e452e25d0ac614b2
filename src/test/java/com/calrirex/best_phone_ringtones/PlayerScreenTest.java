/*
 * Robolectric tests that drive the player activity Audioplayer_1583554278_0d63a16979 through an
 * AndroidHost, which starts AudioCacheService before each test and is closed after it. start()
 * builds the activity and waits until it shows the three playlist rows and holds its cache
 * service, so the tests that use it begin from a loaded screen. The tests check the playlist
 * broadcasts on a first and a second start, check that a tap queues a download, and check that a
 * long press shows file metadata or fails with a toast. Other tests set screen qualifiers to check
 * ColumnGridLayoutManager's span count, and bind a CustomCheckboxPreference to check that its
 * title can wrap.
 */
package com.calrirex.best_phone_ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * Row titles in playlist order; both the first and the second start must show exactly these
     * three.
     */
    private static final List<String> TITLES = Arrays.asList("Classic Bell", "Digital Beep", "Soft Chime");
    private AndroidHost host;

    @Before
    public void setUp() {
        host = new AndroidHost();
        // Started before any screen is built; start() then waits until the screen's
        // audioCacheService field is set.
        host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private Audioplayer_1583554278_0d63a16979 start() {
        final Audioplayer_1583554278_0d63a16979 screen = Robolectric.buildActivity(Audioplayer_1583554278_0d63a16979.class).setup().get();
        // Waits for both the three rows and the cache service, because callers tap rows and read
        // audioCacheService as soon as this returns.
        host.pumpUntil(() -> AndroidHost.rows(screen).size() == 3 && screen.audioCacheService != null);
        return screen;
    }

    private static View row(Activity screen, int index) {
        // Reaches the rows through the first child of the content frame, so index counts rows in
        // display order; index 1 is "Digital Beep".
        return ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
    }

    @Test
    public void theFirstStartExpandsAndSavesThePlaylistAndTheNextLoadsIt() {
        // Broadcast actions carry the manager's key prefix, and AndroidHost.actions reduces each
        // intent to the bare name compared below.
        String prefix = Audioplayer_1583554278_0d63a16979_PlaylistManager.getKeyPrefix();
        List<Intent> results = host.listen(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED");
        assertEquals(TITLES, AndroidHost.rows(start()));
        // The save can be reported after the rows appear, so this waits for it before checking
        // that expanded comes before saved.
        host.pumpUntil(() -> AndroidHost.actions(results).contains("PLAYLIST_SAVED"));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), AndroidHost.actions(results));

        // Clearing keeps only the second start's broadcasts: the playlist is saved by now, so that
        // start loads it and neither expands nor saves.
        results.clear();
        assertEquals(TITLES, AndroidHost.rows(start()));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), AndroidHost.actions(results));
    }

    @Test
    public void aTapDownloadsTheTrackThroughTheCacheService() {
        Audioplayer_1583554278_0d63a16979 screen = start();
        // The URL of the track in row 1 is what the download request must carry.
        String url = Audioplayer_1583554278_0d63a16979_PlaylistManager.getCurrentPlaylist().tracks.get(1).file;
        row(screen, 1).performClick();

        // By the time performClick returns, the tap has started FileDownloader with this URL and
        // the cache entry is already QUEUED.
        Intent download = shadowOf(host.app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals(url, download.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(CacheItem.Status.QUEUED, screen.audioCacheService.getItem(url).status);
    }

    /**
     * Makes the track's file downloaded in the screen's cache, and returns its path.
     */
    private static String download(Audioplayer_1583554278_0d63a16979 screen, int index, boolean withFile) throws Exception {
        String url = Audioplayer_1583554278_0d63a16979_PlaylistManager.getCurrentPlaylist().tracks.get(index).file;
        AudioCacheMap cache = AudioCacheService.getCache(Audioplayer_1583554278_0d63a16979.CACHE_FILENAME);
        // Each index gets its own cached name, such as 2.mp3, marked as downloaded so that a long
        // press finds it in the cache.
        cache.setFileName(url, index + ".mp3");
        cache.setDownloaded(url, true);
        File file = new File(cache.getPath(url));
        // Without withFile the cache lists the file but nothing exists on disk, which is the case
        // the failing long press needs.
        if (withFile) {
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[] { 1, 2, 3 });
            }
        }
        return file.getPath();
    }

    private AlertDialog longPress(Activity screen, int index) {
        // Both are captured so that the wait can tell a new toast, or a new non-progress dialog,
        // apart from those left by an earlier press.
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        final String toast = ShadowToast.getTextOfLatestToast();
        row(screen, index).performLongClick();
        // dialog 3 shows while the file is read
        host.pumpUntil(() -> ShadowToast.getTextOfLatestToast() != toast || (ShadowAlertDialog.getLatestAlertDialog() != before
            && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
        // If the press ends in a toast, this may be an older dialog, so callers of a failing press
        // ignore the result.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String shown(AlertDialog dialog) {
        // The message holds the artist, album and genre lines, a blank line, then the track
        // description.
        return shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage();
    }

    @Test
    public void aLongPressShowsTheTrackInfoFromTheDownloadedFile() throws Exception {
        Audioplayer_1583554278_0d63a16979 screen = start();
        String tagged = download(screen, 0, true);
        // The shadow retriever answers only for the registered path, so the metadata is keyed by
        // the cached file path.
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Works");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Telephones");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_GENRE, "Classic");
        assertEquals("Classic Bell\nArtist: Bell Works\nAlbum: Telephones\nGenre: Classic\n\nAn old telephone bell", shown(longPress(screen, 0)));

        download(screen, 1, true);
        // This file has no registered metadata, so each label is followed by an empty value.
        assertEquals("Digital Beep\nArtist: \nAlbum: \nGenre: \n\nA short electronic beep", shown(longPress(screen, 1)));

        // the file has gone: the request fails, then the track shows its title and description only
        String missing = download(screen, 2, false);
        // The first press on the absent file ends in the toast and records its path in
        // failedTrackPath.
        longPress(screen, 2);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertEquals(missing, screen.failedTrackPath);
        // A second press on the failed track opens its dialog with the title and description only.
        AlertDialog plain = longPress(screen, 2);
        assertEquals("Soft Chime\nArtist: \nAlbum: \nGenre: \n\nA gentle wind chime", shown(plain));
        assertTrue(plain.isShowing());
    }

    private static int spanCountOnScreen() {
        // A bare Activity hosts the list, so only ColumnGridLayoutManager decides the count from
        // the configured screen, starting from a request of 3.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(activity, 3);
        list.setLayoutManager(layout);
        activity.setContentView(list);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // attached again, as after a rotation, the count starts from the requested one
        activity.setContentView(new View(activity));
        activity.setContentView(list);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return layout.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1800dp-h1200dp-large-land-mdpi")
    public void onALargeScreenTheColumnsComeNearestTheReferenceWidth() {
        // At the same 1800dp width, a large screen gives 5 columns while a normal screen keeps 3,
        // so the size class decides whether the count changes.
        assertEquals(5, spanCountOnScreen());
    }

    @Test
    @Config(qualifiers = "w1800dp-h1200dp-normal-land-mdpi")
    public void onANormalScreenTheRequestedColumnsStay() {
        assertEquals(3, spanCountOnScreen());
    }

    @Test
    public void aCustomCheckboxPreferenceLetsItsTitleWrap() {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(host.app);
        preference.setTitle("A title long enough to need a second line on a phone screen");
        View view = LayoutInflater.from(host.app).inflate(android.support.v7.preference.R.layout.preference, null);
        PreferenceViewHolder holder = PreferenceViewHolder.createInstanceForTests(view);
        TextView title = (TextView) view.findViewById(android.R.id.title);
        // The title is forced to one line before binding, so any other maxLines afterwards can
        // only come from onBindViewHolder.
        title.setSingleLine(true);
        preference.onBindViewHolder(holder);
        assertFalse(title.getMaxLines() == 1);
    }
}
