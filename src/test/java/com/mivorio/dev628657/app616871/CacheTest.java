/*
 * Robolectric tests of the download cache: AudioCacheService jobs started by intent,
 * FileDownloader cancel and buffer rules, saving, loading and merging cache files, and the audio
 * screen's row menu. setUp resets static state, reports storage as mounted, takes the service from
 * ServiceHost, and registers one local receiver. That receiver records every cache and downloader
 * broadcast in got, which the got and statuses helpers filter. Files come from a MediaHost on a
 * free port, from the blocking server built by slowUrl, or from a MediaHost on port 8765 for the
 * screen. Tests poll host.runUntil until the expected broadcast or state appears.
 */
package com.mivorio.dev628657.app616871;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev628657.app616871.CacheItem.ItemStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The download cache: AudioCacheService with its downloader, saver, loader and updater, and the audio screen's use of it. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * The package prefix in front of every action and extra name the service and the downloader
     * use.
     */
    private static final String P = "com.mivorio.dev628657.app616871.";
    /**
     * The cache file name the audio screen loads, so a test can seed it before the screen starts.
     */
    private static final String SCREEN_CACHE = "Audioplayer_1582682395_4dd5f90157_cache.dat";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The receiver appends here as LocalBroadcastManager delivers on the main looper; tests read
     * it between runUntil steps.
     */
    private final List<Intent> got = new ArrayList<>();
    /**
     * Holds back the rest of slowUrl's body until counted down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private ServiceHost host;
    private AudioCacheService cache;
    private MediaHost media;
    private HttpServer slow;

    @Before
    public void setUp() throws Exception {
        // Static state of the app and support library outlives a test in Robolectric's sandbox.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // cacheMaps holds the service's loaded caches; clearing it keeps one test's items out of
        // the next.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // Robolectric reports external storage as removed; a device has it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both checks must hold in the sandbox before any job is started.
        assertTrue(ConnectivityUtils.isConnected() && ConnectivityUtils.isMounted());
        host = new ServiceHost();
        cache = host.service(AudioCacheService.class);
        // Port 0 lets the system pick a free port for the media server.
        media = new MediaHost(0);
        IntentFilter filter = new IntentFilter();
        for (String a : ("AudioCache.broadcast.STATUS_CHANGE AudioCache.broadcast.DOWNLOADED AudioCache.broadcast.DELETED "
                + "AudioCache.broadcast.ERROR AudioCache.broadcast.ALREADY_IN_CACHE AudioCache.broadcast.SAVED AudioCache.broadcast.LOADED AudioCacheLoader.broadcast.LOADED "
                + "FileDownloader.broadcast.CANCELLED FileDownloader.broadcast.ERROR").split(" ")) {
            filter.addAction(P + a);
        }
        // An intent carrying a category the filter lacks does not match, so the filter lists
        // CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Frees a slow-server handler still blocked on release when a test ends, so it does not
        // sit out its 30 s.
        release.countDown();
        media.close();
        // stop(0) closes the slow server without waiting for open exchanges.
        if (slow != null) slow.stop(0);
    }

    // ---- helpers

    private void start(String action, String extra, String value) {
        // Starts the service with an action under "AudioCache.action." and one string extra under
        // "extra.".
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(P + "extra." + extra, value));
    }

    private static File cached(String uri) {
        // Where a downloaded file lives: the cache directory plus the name AudioCacheMap derives
        // from the URI.
        return new File(AudioCacheMap.getCacheDirectory(), AudioCacheMap.fileNameFor(uri));
    }

    /** Broadcasts of the action (after the package prefix) whose extra has the value, or all of them for a null extra. */
    private List<Intent> got(String action, String extra, String value) {
        List<Intent> list = new ArrayList<>();
        for (Intent i : got) {
            // With a null extra, every broadcast of the action is kept. Otherwise String.valueOf
            // on both sides lets nulls and non-string extras compare as text.
            if (i.getAction().equals(P + action) && (extra == null || String.valueOf(value).equals(String.valueOf(i.getExtras().get(P + "extra." + extra))))) list.add(i);
        }
        return list;
    }

    /** The statuses the service reported for the key, repeats collapsed. */
    private List<String> statuses(String key) {
        List<String> list = new ArrayList<>();
        for (Intent i : got("AudioCache.broadcast.STATUS_CHANGE", "FILE", key)) {
            String status = i.getStringExtra(P + "extra.STATUS");
            // A status is kept only when it differs from the last one kept, so QUEUED, QUEUED,
            // DOWNLOADING gives QUEUED, DOWNLOADING.
            if (list.isEmpty() || !list.get(list.size() - 1).equals(status)) list.add(status);
        }
        return list;
    }

    /** A 3 MiB audio file: the first 2 MiB + 1 bytes at once (one full download buffer), the rest only once released. */
    private String slowUrl() throws Exception {
        slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // The declared length is 3 << 20 = 3145728 bytes, so the client waits for more after
            // the first write.
            exchange.sendResponseHeaders(200, 3 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                // (2 << 20) + 1 = 2097153 bytes, one more than the 2097152-byte buffer, so the
                // downloader fills a whole buffer before the server blocks.
                out.write(new byte[(2 << 20) + 1]);
                out.flush();
                release.await(30, TimeUnit.SECONDS);
                // The remaining (1 << 20) - 1 = 1048575 bytes bring the total to exactly 3145728.
                out.write(new byte[(1 << 20) - 1]);
            } catch (Exception ignored) {
                // The client went away.
            }
        });
        slow.start();
        return "http://localhost:" + slow.getAddress().getPort() + "/slow_track.wav";
    }

    // ---- jobs

    @Test
    public void downloadReachesDownloadedWithFileInCacheFolder() throws Exception {
        byte[] body = new byte[50000];
        // Filling the body with a non-zero byte lets the comparison below tell real content from
        // an empty file of the same size.
        Arrays.fill(body, (byte) 7);
        String url = media.put("/track.wav", "audio/wav", body).url("/track.wav");
        start("DOWNLOAD", "FROM_URI", url);
        assertTrue(host.runUntil(() -> !got("AudioCache.broadcast.DOWNLOADED", "FROM_URI", url).isEmpty(), 20000));
        // statuses collapses repeats, so this checks only the order of the distinct states.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        assertTrue(cache.isItemDownloaded(url));
        assertEquals(cached(url).getAbsolutePath(), cache.getItemPath(url));
        assertArrayEquals(body, Files.readAllBytes(cached(url).toPath()));
        // The ongoing notification went with the download, and asking again for the cached file keeps it away.
        assertTrue(shadowOf(cache).isForegroundStopped());
        start("DOWNLOAD", "FROM_URI", url);
        assertTrue(host.runUntil(() -> !got("AudioCache.broadcast.ALREADY_IN_CACHE", "FROM_URI", url).isEmpty(), 20000));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        String url = slowUrl();
        String queued = media.put("/queued.wav", "audio/wav", new byte[1000]).url("/queued.wav");
        start("DOWNLOAD", "FROM_URI", url);
        // Waiting until the slow download runs makes the second request queue behind it.
        assertTrue(host.runUntil(() -> cache.getItem(url).status == ItemStatus.DOWNLOADING, 20000));
        start("DOWNLOAD", "FROM_URI", queued);
        assertTrue(host.runUntil(() -> cache.getItem(queued).status == ItemStatus.QUEUED, 20000));
        // The cancel arrives while the server is still blocked in the middle of the body.
        cache.cancelDownload(url);
        assertTrue(host.runUntil(() -> cache.getItem(url).status == ItemStatus.CANCELLED, 20000));
        release.countDown();
        // The downloader reports the stopped copy too, once it has deleted the partial file.
        assertTrue(host.runUntil(() -> got("FileDownloader.broadcast.CANCELLED", "FROM_URI", url).size() == 2, 20000));
        // No partial file is left, the flag stays clear and the status stays CANCELLED after the
        // copy stops.
        assertFalse(cached(url).exists());
        assertFalse(cache.isItemDownloaded(url));
        assertEquals(ItemStatus.CANCELLED, cache.getItem(url).status);
        // The download queued behind the cancelled one still runs.
        assertTrue(host.runUntil(() -> cache.isItemDownloaded(queued), 20000));
        // The queued item goes through its full sequence as if nothing had been cancelled.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(queued));
    }

    @Test
    public void htmlAnswerAndUnreachableHostEndInError() throws Exception {
        // The path ends in .wav but the answer is typed as HTML, and the job must still end in
        // ERROR.
        String html = media.put("/page.wav", "text/html; charset=utf-8", "<html></html>").url("/page.wav");
        int freePort;
        // The socket is closed before use, so nothing listens on that port and connecting to it
        // fails.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            freePort = socket.getLocalPort();
        }
        String unreachable = "http://localhost:" + freePort + "/gone.wav";
        start("DOWNLOAD", "FROM_URI", html);
        start("DOWNLOAD", "FROM_URI", unreachable);
        // Both jobs go through the same service; each must end in ERROR with no file and no
        // downloaded flag.
        for (String url : Arrays.asList(html, unreachable)) {
            assertTrue(url, host.runUntil(() -> cache.getItem(url).status == ItemStatus.ERROR, 20000));
            assertFalse(cached(url).exists());
            assertFalse(cache.isItemDownloaded(url));
        }
        // Exactly one ERROR broadcast per failed URL.
        assertEquals(2, got("AudioCache.broadcast.ERROR", null, null).size());
    }

    @Test
    public void deleteRemovesFileAndClearsFlag() throws Exception {
        String url = "http://localhost/kept.wav";
        String gone = "http://localhost/gone.wav";
        // Only the first URL gets a real file; both get the downloaded flag.
        File file = cached(url);
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        cache.setItemFlag(url, true);
        cache.setItemFlag(gone, true);
        start("DELETE", "FROM_URI", url);
        start("DELETE", "FROM_URI", gone);
        // Waits for both deletes: the DELETED broadcast for the file that existed and the cleared
        // flag for the one that did not.
        assertTrue(host.runUntil(() -> !got("AudioCache.broadcast.DELETED", "FROM_URI", url).isEmpty() && !cache.isItemDownloaded(gone), 20000));
        assertFalse(file.exists());
        assertFalse(cache.isItemDownloaded(url));
        // A delete brings the item back to READY.
        assertEquals(ItemStatus.READY, cache.getItem(url).status);
        // A file that is already gone only has its flag cleared.
        assertEquals(ItemStatus.READY, cache.getItem(gone).status);
    }

    @Test
    public void saveThenLoadRoundTrip() throws Exception {
        String url = "http://localhost/saved.wav";
        // The items below go into the map of current.dat; the SAVE_CACHE job writes that map under
        // the FILENAME extra, copy.dat.
        cache.setCurrentFile("current.dat");
        cache.setItemFlag(url, true);
        cache.setItemStatus(url, ItemStatus.DOWNLOADING);
        cache.setPlaybackPosition(url, 1234);
        start("SAVE_CACHE", "FILENAME", "copy.dat");
        assertTrue(host.runUntil(() -> !got("AudioCache.broadcast.SAVED", "FILENAME", "copy.dat").isEmpty(), 20000));
        // Forget the map, as a new process would, and load the file back.
        AudioCacheService.putCacheMap("copy.dat", null);
        start("LOAD_CACHE", "FILENAME", "copy.dat");
        assertTrue(host.runUntil(() -> !got("AudioCacheLoader.broadcast.LOADED", "FILENAME", "copy.dat").isEmpty(), 20000));
        CacheItem item = AudioCacheService.getCacheMap("copy.dat").getItem(url);
        assertTrue(item.downloaded);
        assertEquals(1234, item.playbackPosition);
        // The loaded path is the cache location for the URL, the same one cached() builds.
        assertEquals(cached(url).getAbsolutePath(), item.path);
        // A download that was running when saved did not survive: it comes back queued.
        assertEquals(ItemStatus.QUEUED, item.status);
    }

    @Test
    public void sharedCacheFileIsMergedThenDeleted() throws Exception {
        String shared = "http://localhost/shared.wav";
        String mine = "http://localhost/mine.wav";
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFlag(shared, true);
        map.setStatus(mine, ItemStatus.QUEUED);
        // The shared file is written straight to app storage with shared flagged downloaded and
        // mine QUEUED.
        map.save(app, "audio_cache.dat");
        cache.setCurrentFile("current.dat");
        // The current cache disagrees on both: shared is in ERROR and mine is PAUSED.
        cache.setItemStatus(shared, ItemStatus.ERROR);
        cache.setItemStatus(mine, ItemStatus.PAUSED);
        cache.loadAndMerge("audio_cache.dat");
        // The merge has finished only once LOADED is broadcast and the shared file is gone from
        // app storage.
        assertTrue(host.runUntil(() -> !got("AudioCache.broadcast.LOADED", "FILENAME", "audio_cache.dat").isEmpty()
                && !app.getFileStreamPath("audio_cache.dat").exists(), 20000));
        // The current cache's items win, except a download only the shared file has.
        assertTrue(cache.isItemDownloaded(shared));
        assertEquals(ItemStatus.PAUSED, cache.getItem(mine).status);
        // The merged download is saved in current.dat's map, and the shared file's map is dropped
        // from the loaded caches.
        assertTrue(AudioCacheService.getCacheMap("current.dat").isItemDownloaded(shared));
        assertNull(AudioCacheService.getCacheMap("audio_cache.dat"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedByUpdater() throws Exception {
        String url = media.put("/other.wav", "audio/wav", new byte[1000]).url("/other.wav");
        // The download is requested while first.dat is current, and the current file changes
        // before it finishes.
        cache.setCurrentFile("first.dat");
        cache.download(url);
        cache.setCurrentFile("second.dat");
        assertTrue(host.runUntil(() -> !got("AudioCache.broadcast.DOWNLOADED", "FROM_URI", url).isEmpty(), 20000));
        assertTrue(cached(url).exists());
        // The finished item does not appear in second.dat's map.
        assertFalse(cache.hasItem(url));
        // Reading first.dat back from storage shows the result was written there.
        AudioCacheMap first = AudioCacheMap.load(app, "first.dat", 10);
        assertTrue(first.isItemDownloaded(url));
        assertEquals(ItemStatus.DOWNLOADED, first.getStatus(url));
    }

    // ---- rules

    @Test
    public void downloaderTakesOnlyCancelsNotOlderThanItsRequest() throws Exception {
        // The request below is stamped 2000, and each cancel is compared with that stamp.
        String url = slowUrl();
        String to = new File(app.getCacheDir(), "slow.wav").getAbsolutePath();
        app.startService(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.TO_PATH", to).putExtra(P + "extra.TIMESTAMP", 2000L));
        // Bytes on disk mean the download is running when the cancels arrive.
        assertTrue(host.runUntil(() -> new File(to).length() > 0, 20000));
        // Of the three cancels, only the one stamped 0 may stop the download: 1500 is older than
        // the request's 2000, and 2500 names another URL.
        for (Object[] cancel : new Object[][] {{url, 1500L}, {"http://localhost/other.wav", 2500L}, {url, 0L}}) {
            app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                    .putExtra(P + "extra.FROM_URI", (String) cancel[0]).putExtra(P + "extra.TIMESTAMP", (Long) cancel[1]));
        }
        assertTrue(host.runUntil(() -> !got("FileDownloader.broadcast.CANCELLED", null, null).isEmpty(), 20000));
        // Releasing the server lets the stopped copy end, which adds the download's own CANCELLED
        // broadcast.
        release.countDown();
        // A request without a target marks the end of the downloader's queue.
        app.startService(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", "end"));
        // The download and the cancels add no ERROR broadcast; only this request does.
        assertTrue(host.runUntil(() -> !got("FileDownloader.broadcast.ERROR", "FROM_URI", "end").isEmpty(), 20000));
        List<Long> cancelled = new ArrayList<>();
        // The stamps come in delivery order: 0 from the accepted cancel, then 2000 from the
        // stopped download.
        for (Intent i : got("FileDownloader.broadcast.CANCELLED", null, null)) cancelled.add(i.getLongExtra(P + "extra.TIMESTAMP", -1));
        // The cancel without a timestamp is taken at once; the download then reports itself cancelled.
        assertEquals(Arrays.asList(0L, 2000L), cancelled);
        assertEquals(1, got("FileDownloader.broadcast.ERROR", null, null).size());
        // The cancelled download's partial file was deleted.
        assertFalse(new File(to).exists());
    }

    @Test
    public void bufferIsFivePercentOfTotalButAtLeastTwoMiB() {
        // ProgressReporter is an inner class, so it is built from a FileDownloader instance.
        FileDownloader.ProgressReporter reporter = new FileDownloader().new ProgressReporter("http://localhost/x.wav", null);
        // Without a total the buffer is the 2 MiB floor, 2097152 bytes. For 10000000 bytes, 5 % is
        // 500000, still below the floor. For 100000000 bytes it is 5000000. For Long.MAX_VALUE the
        // size is capped at Integer.MAX_VALUE.
        assertEquals(2097152, reporter.getBufferSize());
        reporter.setTotalBytes(10000000L);
        assertEquals(2097152, reporter.getBufferSize());
        reporter.setTotalBytes(100000000L);
        assertEquals(5000000, reporter.getBufferSize());
        reporter.setTotalBytes(Long.MAX_VALUE);
        assertEquals(Integer.MAX_VALUE, reporter.getBufferSize());
    }

    // ---- the audio screen

    private static MediaHost mediaOn8765() throws Exception {
        // Retries port 8765 every 200 ms and rethrows the BindException once 60 s have passed.
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(200)) {
            try {
                return new MediaHost(8765);
            } catch (java.net.BindException e) {
                // Another run holds the port the app's arrays name.
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }

    /** The groups of the context menu of the list's row. */
    private static List<Integer> menuGroups(RecyclerView list, int row, List<MenuItem> items) {
        // Measuring and laying out at 1080 x 1920 px makes the list bind its rows, so
        // findViewHolderForAdapterPosition finds the one asked for.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        ContextMenuBuilder menu = new ContextMenuBuilder(list.getContext());
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
            // Items go into the caller's list in the same order as the groups, so
            // groups.indexOf(g) gives the index of the matching item.
            items.add(menu.getItem(i));
        }
        return groups;
    }

    @Test
    public void screenSyncsCacheAndDownloadsAndPlaysFromRowMenu() throws Exception {
        String remote = "http://localhost:8765/remote_track.wav";
        // The screen's saved cache says the remote track is downloaded, but its file is gone.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setFlag(remote, true);
        // Saving under the screen's cache name makes the screen load this stale flag.
        saved.save(app, SCREEN_CACHE);
        try (MediaHost media8765 = mediaOn8765()) {
            for (String name : new String[] {"feed.xml", "remote_track.wav", "episode_1.wav", "episode_2.wav"}) {
                // Serves the stub files from stubs/media: the feed as RSS, the rest as WAV.
                media8765.put("/" + name, name.endsWith(".xml") ? "application/rss+xml" : "audio/wav", Files.readAllBytes(Paths.get("stubs/media", name)));
            }
            ActivityController<Audioplayer_1582682395_4dd5f90157> controller = Robolectric.buildActivity(Audioplayer_1582682395_4dd5f90157.class).setup();
            Audioplayer_1582682395_4dd5f90157 screen = controller.get();
            RecyclerView list = screen.findViewById(R.id.recycler);
            // The bound cache loads the screen's file, and the sync clears the stale flag once the podcast playlist is in.
            assertTrue(host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6
                    && cache.hasItem(remote) && !cache.isItemDownloaded(remote), 20000));
            assertTrue(AudioCacheService.getCacheMap(SCREEN_CACHE).hasItem(remote));

            List<MenuItem> items = new ArrayList<>();
            List<Integer> groups = menuGroups(list, 0, items);
            // The asset row offers none of groups 11, 12, 13 and 19. The remote row offers 11 and
            // 12 but not 13 or 19.
            assertFalse("asset row: " + groups, groups.contains(11) || groups.contains(12) || groups.contains(13) || groups.contains(19));
            items.clear();
            groups = menuGroups(list, 2, items);
            assertTrue("remote row: " + groups, groups.containsAll(Arrays.asList(11, 12)) && !groups.contains(13) && !groups.contains(19));

            // Download and play.
            assertTrue(screen.onContextItemSelected(items.get(groups.indexOf(11))));
            AudioService player = host.service(AudioService.class);
            // After the group-11 item, the service plays once the download ends, and the cached
            // file matches the stub byte for byte.
            assertTrue(host.runUntil(() -> player.isPlaying(), 20000));
            assertEquals(ItemStatus.DOWNLOADED, cache.getItem(remote).status);
            assertTrue(cache.isItemDownloaded(remote));
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/media/remote_track.wav")), Files.readAllBytes(cached(remote).toPath()));
            assertEquals(remote, player.getCurrentItem().uri);
            assertFalse("plays the downloaded file", player.isStreaming());

            // Once downloaded, the remote row's menu changes: group 19 appears and 11 and 12 go.
            groups = menuGroups(list, 2, new ArrayList<>());
            assertTrue("downloaded row: " + groups, groups.contains(19) && !groups.contains(11) && !groups.contains(12));
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void downloadAndPlayFromRowMenuOutlivesTheScreen() throws Exception {
        String remote = "http://localhost:8765/remote_track.wav";
        try (MediaHost media8765 = mediaOn8765()) {
            media8765.put("/remote_track.wav", "audio/wav", Files.readAllBytes(Paths.get("stubs/media/remote_track.wav")));
            ActivityController<Audioplayer_1582682395_4dd5f90157> controller = Robolectric.buildActivity(Audioplayer_1582682395_4dd5f90157.class).setup();
            RecyclerView list = controller.get().findViewById(R.id.recycler);
            // No feed on the host: the four other tracks, the remote file at row 2.
            assertTrue(host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4, 20000));
            // With hold set, the host keeps the file back until hold is counted down, so the item
            // stays DOWNLOADING while the screen is destroyed.
            media8765.hold = new CountDownLatch(1);
            List<MenuItem> items = new ArrayList<>();
            List<Integer> groups = menuGroups(list, 2, items);
            assertTrue(controller.get().onContextItemSelected(items.get(groups.indexOf(11))));
            assertTrue(host.runUntil(() -> cache.hasItem(remote) && cache.getItem(remote).status == ItemStatus.DOWNLOADING, 20000));
            // The screen is left before the file arrives.
            controller.pause().stop().destroy();
            // Gives the screen's teardown 200 ms to run before the file is released.
            host.runUntil(() -> false, 200);
            media8765.hold.countDown();
            assertTrue(host.runUntil(() -> host.service(AudioService.class).isPlaying(), 20000));
            // The download's result reaches the screen's cache map and playback starts even though
            // the screen is gone.
            assertEquals(ItemStatus.DOWNLOADED, AudioCacheService.getCacheMap(SCREEN_CACHE).getStatus(remote));
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/media/remote_track.wav")), Files.readAllBytes(cached(remote).toPath()));
            AudioService player = host.service(AudioService.class);
            assertEquals(remote, player.getCurrentItem().uri);
            assertFalse("plays the downloaded file", player.isStreaming());
        }
    }
}
