/*
 * Exercises the playlist manager service and the Playlist model under Robolectric. Each manager
 * test starts the service with an action intent that names the test file. ServiceHost then
 * delivers the intent and runs the main looper until a local broadcast arrives whose action ends
 * with the expected suffix. A receiver registered in setUp for five broadcast actions collects
 * what arrives, and run clears that list before each start. The manager's last playlist is static,
 * so setUp resets it and tests seed it through setLastPlaylist; the remaining tests call Playlist
 * directly.
 */
package com.mivorio.dev628657.app616871;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Broadcasts are PREFIX + "broadcast." + name and actions PREFIX + "action." + name, while
     * extras use EXTRA, which lacks the class segment that PREFIX has.
     */
    private static final String PREFIX = "com.mivorio.dev628657.app616871.Audioplayer_1582682395_4dd5f90157.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev628657.app616871.PlaylistManager.extra.";
    private static final String FILE = "test_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * await streams over this list while the receiver may add to it; a copy-on-write list lets
     * each stream see a snapshot rather than fail with ConcurrentModificationException.
     */
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ServiceHost host;

    @Before
    public void setUp() {
        // The static playlist would otherwise carry over between tests;
        // expandWithoutAPlaylistIsAnError depends on it being null here.
        Audioplayer_1582682395_4dd5f90157_PlaylistManager.setLastPlaylist(null);
        host = new ServiceHost();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        // A filter with categories still matches an intent that carries none, and adding DEFAULT
        // also lets broadcasts that carry CATEGORY_DEFAULT match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Sends the intent to the manager and returns the broadcast it ends with. */
    private Intent run(Intent intent, String endAction) throws Exception {
        // Clearing first keeps an end broadcast from an earlier run from satisfying this await.
        broadcasts.clear();
        app.startService(intent);
        return await(endAction);
    }

    private Intent await(String endAction) throws Exception {
        // Actions carry PREFIX, so they are matched by suffix; if nothing matches within 20 s,
        // runUntil returns false and the assertion fails the test. The first matching broadcast is
        // returned.
        assertTrue(host.runUntil(() -> broadcasts.stream().anyMatch(b -> b.getAction().endsWith(endAction)), 20000));
        return broadcasts.stream().filter(b -> b.getAction().endsWith(endAction)).findFirst().get();
    }

    private Intent managerIntent(String action) {
        // The explicit component makes ServiceHost deliver the intent to the manager, and every
        // action reads and writes the same FILE.
        return new Intent(PREFIX + "action." + action, null, app, Audioplayer_1582682395_4dd5f90157_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    private Intent expandIntent() {
        // SAVE_AFTER_EXPANDING makes an expand end with PLAYLIST_SAVED, which is the broadcast the
        // expand test waits for.
        return managerIntent("EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1582682395_4dd5f90157_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1582682395_4dd5f90157_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1582682395_4dd5f90157_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1582682395_4dd5f90157_track_types);
    }

    /**
     * Size 3 gives track_0.wav to track_2.wav titled "Track 0" to "Track 2", all ASSET; titles go
     * in twice, so descriptions equal titles.
     */
    private static Playlist playlist(String id, int size) {
        String[] files = new String[size], titles = new String[size], types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track_" + i + ".wav";
            titles[i] = "Track " + i;
            types[i] = "ASSET";
        }
        return new Playlist.Expander(id, "Test").addTracks(files, titles, titles, types).build();
    }

    /**
     * Gives EXPAND a playlist to work on; without it the manager ends with ERROR.
     */
    private void seedManager() {
        Playlist.Expander expander = new Playlist.Expander(app);
        expander.key = "Audioplayer_1582682395_4dd5f90157/playlist_2";
        Audioplayer_1582682395_4dd5f90157_PlaylistManager.setLastPlaylist(expander.build());
    }

    @Test
    public void loadTellsFreshStaleMissingAndCorruptApart() throws Exception {
        Intent load = Audioplayer_1582682395_4dd5f90157_PlaylistManager.createLoadIntent(app, FILE);
        // No file has been saved yet in this test, so loading ends with NOT_LOADED and status
        // NOT_FOUND.
        assertEquals("NOT_FOUND", run(load, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        Playlist saved = playlist("saved", 3);
        saved.setCurrentIndex(2);
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Audioplayer_1582682395_4dd5f90157_PlaylistManager.setLastPlaylist(saved);
        run(managerIntent("SAVE"), "PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1582682395_4dd5f90157_PlaylistManager.readStatus(app));
        // With the in-memory playlist cleared, LOADED can only come from the saved file.
        Audioplayer_1582682395_4dd5f90157_PlaylistManager.setLastPlaylist(null);
        assertEquals("saved", run(load, "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audioplayer_1582682395_4dd5f90157_PlaylistManager.getLastPlaylist();
        assertEquals(3, loaded.size());
        // Index 2 survived the round trip, and playlist() titles index 2 "Track 2".
        assertEquals("Track 2", loaded.getCurrentItem().title);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1582682395_4dd5f90157_PlaylistManager.readStatus(app));

        File file = app.getFileStreamPath(FILE);
        // 2 * 86400000 ms backdates the file by two days, past the one-day limit of 86400000 ms
        // set next, so the load reports STALE.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        // Copying the load intent keeps its FILENAME extra and adds only the age limit.
        Intent dayOld = new Intent(load).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        assertEquals("STALE", run(dayOld, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // Now the file exists but is invalid JSON, so the status is ERROR_LOADING rather than
        // NOT_FOUND.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("{not a playlist".getBytes("UTF-8"));
        }
        assertEquals("ERROR_LOADING", run(load, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandAddsTheFeedsEpisodesAndSavesThem() throws Exception {
        // The server on port 8765 is closed once the save broadcast arrives; its port appears in
        // the URI asserted below.
        try (MediaHost media = new MediaHost(8765)) {
            media.put("/feed.xml", "application/rss+xml", Files.readAllBytes(Paths.get("stubs/media/feed.xml")));
            seedManager();
            run(expandIntent(), "PLAYLIST_SAVED");
        }
        // run clears broadcasts only before starting, so the EXPANDED broadcast sent before the
        // save is still in the list.
        assertTrue(broadcasts.stream().anyMatch(b -> b.getAction().endsWith("PLAYLIST_EXPANDED")));
        Playlist expanded = Audioplayer_1582682395_4dd5f90157_PlaylistManager.getLastPlaylist();
        assertEquals(6, expanded.size());
        assertEquals("Episode 1: G", expanded.getItem(4).title);
        assertEquals("http://localhost:8765/episode_2.wav", expanded.getItem(5).uri);
        assertTrue(expanded.getItem(5).isDownloadable());
        // The file exists because the expand intent asks to save after expanding.
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void expandWithoutAPlaylistIsAnError() throws Exception {
        // setUp left the last playlist null and nothing seeds it, so the manager answers ERROR
        // with ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING", run(expandIntent(), "ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsARunningExpand() throws Exception {
        try (MediaHost media = new MediaHost(8765)) {
            media.put("/feed.xml", "application/rss+xml", Files.readAllBytes(Paths.get("stubs/media/feed.xml")));
            media.hold = new CountDownLatch(1);
            seedManager();
            // startService is called directly rather than through run, so the test does not block
            // while the feed is held.
            app.startService(expandIntent());
            // Waits up to 5 s for the manager to report expanding, so the cancel reaches a running
            // expand; the result is not asserted.
            host.runUntil(() -> Audioplayer_1582682395_4dd5f90157_PlaylistManager.isExpanding(app), 5000);
            app.startService(managerIntent("CANCEL"));
            // A condition that never holds makes runUntil pump starts and the looper for the full
            // 100 ms, delivering CANCEL.
            host.runUntil(() -> false, 100);
            // The feed answers only after the cancel; what it gives is dropped.
            media.hold.countDown();
            assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        }
        // No file is written because the expand was cancelled before it could save.
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = playlist("p", 3);
        // On a fresh playlist the first manual move succeeds and lands on index 0, and moving back
        // from 0 fails.
        assertTrue(p.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertFalse(p.moveToPrevious());
        p.setCurrentIndex(2);
        // At the last index under the default repeat mode, a track ending does not advance, and
        // the index stays 2.
        assertFalse(p.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays index 2 when the track ends, but a manual move still advances from 1
        // to 2.
        assertTrue(p.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(1);
        assertTrue(p.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from 2 to 0, and moving back wraps from 0 to 2.
        assertTrue(p.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.moveToPrevious());
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingWithTheCurrentOne() {
        Playlist p = playlist("p", 12);
        Playlist unshuffled = playlist("p", 12);
        p.setCurrentIndex(5);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        // Same tracks as the unshuffled copy in a different order.
        assertTrue(p.isSameAs(unshuffled));
        assertFalse(p.hasSameOrder(unshuffled));
        // The current track comes first in the shuffled order, so there is no previous one.
        assertFalse(p.moveToPrevious());
        Set<Integer> played = new HashSet<>();
        played.add(p.getCurrentIndex());
        while (p.moveToNext(Playlist.AdvanceReason.MANUAL)) {
            // Set.add returns false on a repeat, so any index visited twice fails; the loop stops
            // when moveToNext returns false, after 12 distinct indices.
            assertTrue(played.add(p.getCurrentIndex()));
        }
        assertEquals(12, played.size());
    }

    @Test
    public void onlyAFeedMakesAPlaylistExpandableAndAFixedOneIsBuiltAtOnce() {
        assertTrue(Playlist.isExpandable(app, R.array.Audioplayer_1582682395_4dd5f90157_track_types, R.array.Audioplayer_1582682395_4dd5f90157_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio150501_track_types, R.array.Audio150501_track_files));
        Playlist.Expander expander = new Playlist.Expander(app);
        // The key set before building becomes the playlist's folder, as the last assertion checks.
        expander.key = "Audio150501/playlist_1";
        Playlist fixed = expander.fromResources(app, R.array.Audio150501_track_files, R.array.Audio150501_track_titles,
                R.array.Audio150501_track_descriptions, R.array.Audio150501_track_types).build();
        assertEquals(3, fixed.size());
        assertTrue(fixed.getItem(0).isAsset());
        assertTrue(fixed.getItem(2).type.isLiveStream());
        assertNotNull(fixed.getItem(1).uri);
        assertEquals("Audio150501/playlist_1", fixed.folder);
    }
}
