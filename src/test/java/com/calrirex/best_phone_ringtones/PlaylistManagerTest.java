/*
 * Robolectric tests that send intents to the playlist manager services and read back the
 * broadcasts that each one answers with. setUp listens for five broadcast actions under the
 * manager's key prefix. run() starts the requests, pumps until enough broadcasts arrive, and
 * reduces each to ACTION or ACTION:STATUS. The tests cover loading a saved playlist and the
 * reasons a load fails, expanding the current playlist from string array resources and saving it,
 * saving alone, the expand path of the two other manager classes, and a cancel that reaches a load
 * and an expansion in flight. Several tests read the playlist that AudioService holds through a
 * static field, by reflection.
 */
package com.calrirex.best_phone_ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Requests are PREFIX + "action." + name and broadcasts PREFIX + "broadcast." + name; run()
     * keeps only the part after the last dot.
     */
    private static final String PREFIX = Audioplayer_1583554278_0d63a16979_PlaylistManager.getKeyPrefix();
    private AndroidHost host;
    private List<Intent> results;

    @Before
    public void setUp() {
        host = new AndroidHost();
        results = host.listen(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
            PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private Intent request(String action, String filename) {
        // The intent names the manager class explicitly; a null filename is still put as an extra,
        // as the CANCEL request does.
        return new Intent(PREFIX + "action." + action, null, host.app, Audioplayer_1583554278_0d63a16979_PlaylistManager.class)
            .putExtra(Audioplayer_1583554278_0d63a16979_PlaylistManager.EXTRA_FILENAME, filename);
    }

    private Intent expand(String filename) {
        // Sends all four array ids and the save flag, so a successful expand answers
        // PLAYLIST_EXPANDED and then PLAYLIST_SAVED.
        return request("EXPAND", filename)
            .putExtra(Audioplayer_1583554278_0d63a16979_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
            .putExtra(Audioplayer_1583554278_0d63a16979_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
            .putExtra(Audioplayer_1583554278_0d63a16979_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
            .putExtra(Audioplayer_1583554278_0d63a16979_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
            .putExtra(Audioplayer_1583554278_0d63a16979_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    /**
     * Starts the requests and returns the next broadcasts as "ACTION" or "ACTION:STATUS".
     */
    private List<String> run(final int count, Intent... requests) {
        // Clearing first means only broadcasts that arrive during this call are counted; with no
        // requests, as in the cancel test, run only waits and collects.
        results.clear();
        for (Intent request : requests) {
            host.app.startService(request);
        }
        host.pumpUntil(() -> results.size() >= count);
        List<String> outcome = new ArrayList<>();
        for (Intent intent : new ArrayList<>(results)) {
            String status = intent.getStringExtra(Audioplayer_1583554278_0d63a16979_PlaylistManager.EXTRA_STATUS);
            // For example, an ERROR broadcast with status ERROR_LOADING becomes
            // "ERROR:ERROR_LOADING", and a broadcast with no status keeps only its action.
            String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            outcome.add(status == null ? action : action + ":" + status);
        }
        return outcome;
    }

    private static Playlist playlist(int tracks) {
        Playlist playlist = new Playlist("ringtones", "Ringtones");
        for (int i = 0; i < tracks; i++) {
            playlist.tracks.add(new AudioItem("http://localhost/" + i + ".mp3", "Track " + i, "", "ringtone"));
        }
        return playlist;
    }

    private static Playlist handedToAudioService() {
        // Reads AudioService's static field by its name, so renaming that field breaks these tests
        // only when they run.
        return ReflectionHelpers.getStaticField(AudioService.class, "expandedPlaylist");
    }

    @Test
    public void loadsASavedPlaylistAndTellsWhyOneIsNotLoaded() throws Exception {
        // Saved directly through PlaylistLoader, so the LOAD request finds a file named "saved"
        // that the manager did not write.
        new Playlist.PlaylistLoader(playlist(2)).save(host.app, "saved");

        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(1, Audioplayer_1583554278_0d63a16979_PlaylistManager.createLoadIntent(host.app, "saved")));
        assertEquals("ringtones", results.get(0).getStringExtra(Audioplayer_1583554278_0d63a16979_PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals(2, Audioplayer_1583554278_0d63a16979_PlaylistManager.getCurrentPlaylist().tracks.size());
        // A successful load leaves the status FRESH; the cancel test waits on this same status.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1583554278_0d63a16979_PlaylistManager.getStatus(host.app));

        // A maximum age of 1 ms makes the file saved just before count as stale.
        Intent stale = request("LOAD", "saved").putExtra(Audioplayer_1583554278_0d63a16979_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1L);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), run(1, stale));
        // An unknown name is a not-loaded broadcast with status NOT_FOUND, while an empty name is
        // an ERROR broadcast instead.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), run(1, request("LOAD", "missing")));
        assertEquals(Arrays.asList("ERROR:ERROR_LOADING"), run(1, request("LOAD", "")));
    }

    @Test
    public void expandsTheCurrentPlaylistFromTheStringArraysAndSavesIt() throws Exception {
        // The expand fills the tracks of the current playlist, which keeps its id and title.
        Audioplayer_1583554278_0d63a16979_PlaylistManager.setCurrentPlaylist(new Playlist("ringtones", "Ringtones"));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(2, expand("expanded")));

        // Reads the saved file back separately from the manager, to check what was actually
        // written.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, "expanded");
        Playlist saved = loader.toPlaylist(host.app);
        assertEquals("Ringtones", saved.title);
        List<String> titles = new ArrayList<>();
        for (AudioItem track : saved.tracks) {
            titles.add(track.title + "|" + track.description + "|" + track.trackType + "|" + track.file);
        }
        // Each entry joins title, description, track type and file, so all four arrays must line
        // up index by index.
        assertEquals(Arrays.asList(
            "Classic Bell|An old telephone bell|ringtone|http://localhost:8080/ringtones/classic_bell.mp3",
            "Digital Beep|A short electronic beep|notification|http://localhost:8080/ringtones/digital_beep.mp3",
            "Soft Chime|A gentle wind chime|alarm|http://localhost:8080/ringtones/soft_chime.mp3"), titles);
        // The same object, not an equal copy: AudioService holds the manager's current playlist.
        assertSame(Audioplayer_1583554278_0d63a16979_PlaylistManager.getCurrentPlaylist(), handedToAudioService());

        Audioplayer_1583554278_0d63a16979_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, the expand reports ERROR_EXPANDING.
        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), run(1, expand("expanded")));
    }

    @Test
    public void theOlderManagersExpandThroughTheirOwnExtrasAndHandTheExpandedPlaylistOn() {
        Audioplayer_1583332778_bcfc9ddf65_PlaylistManager.setCurrentPlaylist(new Playlist("ringtones", "Ringtones"));
        // These managers use their own ACTION_EXPAND and extras and get no save flag, so the test
        // waits on the track count instead of a broadcast.
        host.app.startService(new Intent(Audioplayer_1583332778_bcfc9ddf65_PlaylistManager.ACTION_EXPAND, null, host.app, Audioplayer_1583332778_bcfc9ddf65_PlaylistManager.class)
            .putExtra(Audioplayer_1583332778_bcfc9ddf65_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
            .putExtra(Audioplayer_1583332778_bcfc9ddf65_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
            .putExtra(Audioplayer_1583332778_bcfc9ddf65_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
            .putExtra(Audioplayer_1583332778_bcfc9ddf65_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types));
        // Waits until all three array entries have become tracks of the current playlist.
        host.pumpUntil(() -> Audioplayer_1583332778_bcfc9ddf65_PlaylistManager.getCurrentPlaylist().tracks.size() == 3);
        assertSame(Audioplayer_1583332778_bcfc9ddf65_PlaylistManager.getCurrentPlaylist(), handedToAudioService());
        // the preferences name that it gives out is that of the file holding its status
        assertEquals("EXPANDED", host.app.getSharedPreferences(Audioplayer_1583332778_bcfc9ddf65_PlaylistManager.getPreferencesName(),
            Context.MODE_PRIVATE).getString("STATUS", null));

        Audioplayer_1583334829_5d5e42611e_PlaylistManager.setCurrentPlaylist(new Playlist("ringtones", "Ringtones"));
        host.app.startService(new Intent(Audioplayer_1583334829_5d5e42611e_PlaylistManager.ACTION_EXPAND, null, host.app, Audioplayer_1583334829_5d5e42611e_PlaylistManager.class)
            .putExtra(Audioplayer_1583334829_5d5e42611e_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
            .putExtra(Audioplayer_1583334829_5d5e42611e_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
            .putExtra(Audioplayer_1583334829_5d5e42611e_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
            .putExtra(Audioplayer_1583334829_5d5e42611e_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types));
        host.pumpUntil(() -> Audioplayer_1583334829_5d5e42611e_PlaylistManager.getCurrentPlaylist().tracks.size() == 3);
        assertSame(Audioplayer_1583334829_5d5e42611e_PlaylistManager.getCurrentPlaylist(), handedToAudioService());
    }

    @Test
    public void savesTheCurrentPlaylist() {
        Audioplayer_1583554278_0d63a16979_PlaylistManager.setCurrentPlaylist(playlist(1));
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(1, request("SAVE", "current")));
        // The playlist is written to an app file named by the filename extra.
        assertTrue(host.app.getFileStreamPath("current").exists());
        // An empty filename makes the save fail with ERROR_SAVING; the cancel test later uses this
        // same request as a probe.
        assertEquals(Arrays.asList("ERROR:ERROR_SAVING"), run(1, request("SAVE", "")));
    }

    @Test
    public void aCancelEndsTheLoadAndTheExpansionInFlight() throws Exception {
        new Playlist.PlaylistLoader(playlist(2)).save(host.app, "saved");
        // An empty current playlist lets the final check show that the cancelled expansion added
        // no tracks.
        Audioplayer_1583554278_0d63a16979_PlaylistManager.setCurrentPlaylist(playlist(0));
        // Holding AudioService's lock keeps the worker inside the load, at the hook it calls last,
        // while the expansion waits behind it and the cancel arrives.
        synchronized (AudioService.class) {
            host.app.startService(Audioplayer_1583554278_0d63a16979_PlaylistManager.createLoadIntent(host.app, "saved"));
            // Waiting for FRESH makes sure the load is underway before the expand and the cancel
            // are queued.
            host.pumpUntil(() -> Audioplayer_1583554278_0d63a16979_PlaylistManager.getStatus(host.app) == PlaylistStatus.FRESH);
            host.app.startService(expand("expanded"));
            host.app.startService(request("CANCEL", null));
            // This pump, whose condition already holds, delivers the queued starts while the lock
            // is still held.
            host.pumpUntil(() -> true);
        }
        // After the lock is released, the load ends with CANCELLED_LOADING and the queued
        // expansion with CANCELLED_EXPANDING, in that order.
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"), run(2));
        // requests are handled in turn, so nothing more came of the cancelled expansion
        assertEquals(Arrays.asList("ERROR:ERROR_SAVING"), run(1, request("SAVE", "")));
        // The current playlist still has zero tracks, so the cancelled expansion never filled it.
        assertEquals(0, Audioplayer_1583554278_0d63a16979_PlaylistManager.getCurrentPlaylist().tracks.size());
    }
}
