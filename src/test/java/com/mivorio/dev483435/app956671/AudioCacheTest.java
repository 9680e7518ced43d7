/*
 * Robolectric tests of episode caching, as seen from the Podcast36750_Episode screen,
 * AudioCacheService and AudioCacheMap. setUp gives each test a fresh broadcast manager, no cache
 * maps in memory, the stub site and a shared playlist of two episodes, and fetches the bound audio
 * and cache services. Helpers open the screen at a track index, pick toolbar or context-menu
 * options and read the status line. The tests cover download progress, cancelling,
 * download-and-play, a simulated restart, error reporting, switching cache files, and the map's
 * eviction and file naming.
 */
package com.mivorio.dev483435.app956671;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * The stub site's episode folder; the downloaded bytes are compared with the same files under
     * stubs/site/episodes.
     */
    private static final String EPISODES = "http://localhost:8765/episodes/";
    private static final String EPISODE1 = EPISODES + "episode1.mp3";
    private static final String EPISODE2 = EPISODES + "episode2.mp3";
    /**
     * Prefix of the extra keys that the intents and broadcasts below carry.
     */
    private static final String EXTRA = "com.mivorio.dev483435.app956671.extra.";

    private Application app;
    private AudioCacheService cache;
    private AudioService audio;
    private Podcast36750_Episode screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new process: the receivers that earlier tests' screens and services left registered
        // with the process-wide LocalBroadcastManager go with the old one.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Both cache maps are dropped from memory, so no map held by an earlier test carries over.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Podcast36750_cache.dat", null);
        Site.start();
        // The default playlist holds two cacheable episodes; tests that need other URLs replace it
        // before calling open().
        playlist(EPISODE1, EPISODE2);
        Host.bindable(AudioService.class, AudioCacheService.class);
        cache = Host.service(AudioCacheService.class);
        audio = Host.service(AudioService.class);
    }

    private static void playlist(String... urls) {
        String[] texts = new String[urls.length];
        String[] types = new String[urls.length];
        Arrays.fill(texts, "Episode");
        Arrays.fill(types, "CACHEABLE");
        Playlist playlist = new Playlist.Builder("cache-test", "Podcast").addTracks(urls, texts, texts, types).build();
        playlist.detailClassName = Podcast36750_Episode.class.getName();
        playlist.sourceName = "Podcast36750";
        Podcast36750_PlaylistManager.setSharedPlaylist(playlist);
    }

    private ActivityController<Podcast36750_Episode> open(int index) {
        Intent intent = new Intent(app, Podcast36750_Episode.class).putExtra("TRACK_INDEX", index);
        // The controller is returned so a test can later pause, stop and destroy the screen;
        // screen always holds the newest one.
        ActivityController<Podcast36750_Episode> controller =
                Robolectric.buildActivity(Podcast36750_Episode.class, intent).setup();
        screen = controller.get();
        Host.run();
        return controller;
    }

    private MenuItem option(int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void choose(int id) {
        // Checking visibility first keeps a test from triggering an option that the screen
        // currently hides.
        assertTrue(option(id).isVisible());
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        Host.run();
    }

    private void chooseInContextMenu(String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The menu is built as for a long press on the play button; items are matched by title,
        // and a missing one fails the test.
        screen.onCreateContextMenu(menu, screen.findViewById(R.id.imageButtonPlay), null);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                screen.onContextItemSelected(menu.getItem(i));
                Host.run();
                return;
            }
        }
        throw new AssertionError(title + " is not offered");
    }

    private String status() {
        return ((TextView) screen.findViewById(R.id.textViewStatus)).getText().toString();
    }

    private static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        // An intent matches only if the filter has each of the intent's categories, so this lets
        // broadcasts that carry CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private List<Intent> record(String action) {
        final List<Intent> seen = new ArrayList<>();
        // The receiver stays registered for the rest of the test; the broadcast manager reset in
        // setUp drops it before the next test.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        }, filter(action));
        return seen;
    }

    /** A port on this machine where nothing listens. */
    private static int closedPort() throws IOException {
        // Port 0 asks for a free port; the socket closes on return, so nothing listens there and a
        // connect is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("localhost"))) {
            return socket.getLocalPort();
        }
    }

    /** Answers one request with the start of an audio file, then sends nothing until closed. */
    private static ServerSocket stallingServer() throws IOException {
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("localhost"));
        Thread thread = new Thread(() -> {
            try (Socket socket = server.accept()) {
                OutputStream out = socket.getOutputStream();
                // The header promises 100000 bytes but only 2000 follow, so the download stays
                // unfinished, with its temp file on disk, until it is cancelled.
                out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: 100000\r\n\r\n".getBytes());
                out.write(new byte[2000]);
                out.flush();
                InputStream in = socket.getInputStream();
                while (in.read() != -1) {
                    // wait for the client to hang up
                }
            } catch (IOException e) {
                // closed
            }
        });
        // A daemon thread cannot keep the test JVM alive if the client never hangs up.
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    @Test
    public void downloadFillsTheCacheShowingProgressAndDeleteEmptiesIt() throws Exception {
        open(0);
        final List<String> progress = new ArrayList<>();
        final NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // At each progress broadcast the status text and the notification's progress and maximum
        // are recorded together, as "status|progress/max".
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification shown = shadowOf(notifications).getNotification(R.id.fm_notification);
                progress.add(status() + "|" + shown.extras.getInt(Notification.EXTRA_PROGRESS) + "/"
                        + shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        }, filter("com.mivorio.dev483435.app956671.FileDownloader.broadcast.PROGRESS"));

        choose(R.id.download);
        Host.until(() -> cache.isCached(EPISODE1) && "Downloaded".equals(status()));
        byte[] site = Files.readAllBytes(Paths.get("stubs/site/episodes/episode1.mp3"));
        File file = new File(cache.getFilePath(EPISODE1));
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(site, Files.readAllBytes(file.toPath()));
        assertTrue(progress.get(0).startsWith("Downloading"));
        // The last record must show the full size of the stub file as both the progress and the
        // maximum.
        assertTrue(progress.get(progress.size() - 1).endsWith("|" + site.length + "/" + site.length));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(EPISODE1));
        assertFalse(option(R.id.download).isVisible());
        assertFalse(option(R.id.cancel_download).isVisible());
        // Asked again, the service answers that the file is there and leaves the foreground
        assertTrue(cache.downloadFile(EPISODE1, false));
        Host.run();
        assertTrue(shadowOf(cache).isForegroundStopped());

        assertTrue(option(R.id.delete_download).isVisible());
        // Deleting removes the file and the cache entry, reports on the status line and in a
        // toast, and offers the download again.
        choose(R.id.delete_download);
        assertFalse(file.exists());
        assertFalse(cache.isCached(EPISODE1));
        assertEquals("Deleted", status());
        assertEquals("Downloaded episode deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(option(R.id.download).isVisible());
    }

    @Test
    public void aDownloadFinishedWhileAnotherEpisodePlaysKeepsItsOwnPosition() {
        // Episode 1 is not cached, so its duration is registered under its URL; 120 s leaves room
        // for the 9 s of playing below.
        Host.mediaDuration(EPISODE1, 120000);
        open(0);
        screen.findViewById(R.id.imageButtonPlay).performClick();
        Host.run();
        // Advancing the main looper by 9 s of fake time lets the playing position reach 9000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9000));
        Host.run();
        open(1);
        choose(R.id.download);
        Host.until(() -> cache.isCached(EPISODE2) && "Downloaded".equals(status()));
        // The finished download of episode 2 must not move the playing episode back, and must not
        // give episode 2 a saved position.
        assertTrue(audio.getPosition() >= 9000);
        assertEquals(0, cache.getProgress(EPISODE2));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        try (ServerSocket server = stallingServer()) {
            String url = "http://localhost:" + server.getLocalPort() + "/slow.mp3";
            playlist(url);
            open(0);
            choose(R.id.download);
            // DOWNLOADING is reached while the stalling server holds back the rest of the body.
            Host.until(() -> cache.getStatus(url) == CacheItem.Status.DOWNLOADING);
            assertTrue(option(R.id.cancel_download).isVisible());
            File temp = new File(cache.getTempPath(url));
            Host.until(temp::exists);

            choose(R.id.cancel_download);
            // After cancelling, the status says Cancelled, the temp file and any final file are
            // gone, and the download is offered again.
            Host.until(() -> cache.getStatus(url) == CacheItem.Status.CANCELLED);
            Host.run();
            assertEquals("Cancelled", status());
            assertFalse(temp.exists());
            assertFalse(new File(cache.getFilePath(url)).exists());
            assertFalse(cache.isCached(url));
            assertTrue(option(R.id.download).isVisible());
        }
    }

    @Test
    public void downloadAndPlayPlaysTheFileOnceItIsThere() {
        open(1);
        chooseInContextMenu("Download and play");
        String path = cache.getFilePath(EPISODE2);
        // Playback comes from the cached path, so the duration is registered under that path
        // rather than under the URL.
        Host.mediaDuration(path, 95000);
        Host.until(() -> audio.getState() == AudioService.State.Playing);
        assertTrue(new File(path).exists());
        assertTrue(cache.isCached(EPISODE2));
        assertTrue(audio.isPlayingFromCache());
        assertEquals(EPISODE2, audio.getCurrentItem().url);
    }

    @Test
    public void theCacheSurvivesARestartWithTheOldPodcastFileMergedIn() throws Exception {
        // An old per-podcast cache file holds episode 2
        AudioCacheMap old = new AudioCacheMap(1024, null);
        // Capacity 1024 and no deletion listener; the file name and the cached flag point episode
        // 2 at old-episode2.mp3.
        old.setFileName(EPISODE2, "old-episode2.mp3");
        old.setCached(EPISODE2, true);
        File oldFile = new File(old.getFilePath(EPISODE2));
        oldFile.getParentFile().mkdirs();
        Files.write(oldFile.toPath(), new byte[] {1, 2, 3});
        AudioCacheService.registerCache("Podcast36750_cache.dat", old);
        // AudioCacheSaver writes the registered map to Podcast36750_cache.dat; unregistering the
        // map afterwards means the screen can find it only on disk.
        app.startService(new Intent(app, AudioCacheSaver.class).putExtra(EXTRA + "FILENAME", "Podcast36750_cache.dat"));
        Host.run();
        AudioCacheService.registerCache("Podcast36750_cache.dat", null);
        assertTrue(app.getFileStreamPath("Podcast36750_cache.dat").exists());

        ActivityController<Podcast36750_Episode> first = open(0);
        // Opening the screen merges the old podcast file into the shared cache and deletes the old
        // file.
        assertTrue(cache.isCached(EPISODE2));
        assertFalse(app.getFileStreamPath("Podcast36750_cache.dat").exists());
        choose(R.id.download);
        Host.until(() -> cache.isCached(EPISODE1));
        // Once the screen is destroyed, audio_cache.dat must exist on disk.
        first.pause().stop().destroy();
        Host.run();
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // The process ends: the service and the caches held in memory go with it
        cache.onDestroy();
        Host.run();
        AudioCacheService.registerCache("audio_cache.dat", null);
        // A new service is built and bound in place of the old one, so the next screen sees only
        // what audio_cache.dat holds.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));

        open(0);
        assertTrue(cache.isCached(EPISODE1));
        assertTrue(cache.isCached(EPISODE2));
        // Episode 2 keeps the path it had in the old podcast file.
        assertEquals(oldFile.getPath(), cache.getFilePath(EPISODE2));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(EPISODE1));
        assertFalse(option(R.id.download).isVisible());
    }

    @Test
    public void errorsReachTheScreen() throws Exception {
        String url = "http://localhost:" + closedPort() + "/episode.mp3";
        playlist(url);
        open(0);
        choose(R.id.download);
        Host.until(() -> cache.getStatus(url) == CacheItem.Status.ERROR);
        Host.run();
        // The status line shows the refused connection, and the download is offered again.
        assertTrue(status(), status().startsWith("Error: Connection refused"));
        assertTrue(option(R.id.download).isVisible());

        // A cached "file" that is a directory with something in it cannot be deleted
        AudioCacheMap map = AudioCacheService.findCache("audio_cache.dat");
        map.setFileName(url, "stuck");
        map.setCached(url, true);
        File stuck = new File(map.getFilePath(url));
        // File.delete fails on a directory that is not empty, so deleting this entry must fail and
        // report its path.
        assertTrue(new File(stuck, "inside").mkdirs());
        chooseInContextMenu("Delete cached file");
        assertTrue(stuck.exists());
        assertEquals("Error: Cannot delete " + stuck.getPath(), status());
    }

    @Test
    public void theDownloaderRefusesPagesAndMissingFiles() {
        List<Intent> errors = record("com.mivorio.dev483435.app956671.AudioCache.broadcast.ERROR");
        // The downloads below are started on the service directly, with no screen open.
        cache.setCurrentFile("audio_cache.dat");
        String page = Site.ROOT + "index.html";
        String missing = EPISODES + "missing.mp3";
        // downloadFile accepts both requests; the refusal comes later, as an ERROR status and
        // broadcast.
        assertTrue(cache.downloadFile(page, false));
        assertTrue(cache.downloadFile(missing, false));
        Host.until(() -> cache.getStatus(page) == CacheItem.Status.ERROR
                && cache.getStatus(missing) == CacheItem.Status.ERROR);
        Host.run();
        List<String> messages = new ArrayList<>();
        for (Intent error : errors) {
            // the missing audio_cache.dat gives one without a key
            if (error.hasExtra(EXTRA + "FROM_URI")) {
                messages.add(error.getStringExtra(EXTRA + "FROM_URI") + " " + error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            }
        }
        // The HTML page is refused by its content type and the missing file by its HTTP 404; the
        // page leaves no file or temp file, and the missing file no cached entry.
        assertEquals(page + " Not an audio file (text/html)", messages.get(0));
        assertTrue(messages.toString(), messages.get(1).startsWith(missing + " HTTP 404 "));
        assertFalse(new File(cache.getFilePath(page)).exists());
        assertFalse(new File(cache.getTempPath(page)).exists());
        assertFalse(cache.isCached(missing));
    }

    @Test
    public void aDownloadStartedForAnotherCacheFileIsRecordedThere() throws Exception {
        List<Intent> downloaded = record("com.mivorio.dev483435.app956671.AudioCache.broadcast.DOWNLOADED");
        // What was kept before any file was chosen goes into the first one
        cache.setProgress(EPISODE2, 5000);
        cache.setCurrentFile("first.dat");
        assertEquals(5000, cache.getProgress(EPISODE2));
        cache.downloadFile(EPISODE1, false);
        // Switching files while the download runs must not move its result into second.dat.
        cache.setCurrentFile("second.dat");
        Host.until(() -> !downloaded.isEmpty());
        assertFalse(cache.isCached(EPISODE1));
        // Read back from disk, first.dat shows the finished download, and the TO_PATH of the
        // DOWNLOADED broadcast is that entry's file.
        AudioCacheMap first = AudioCacheLoader.read(app, "first.dat");
        assertTrue(first.isCached(EPISODE1));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getStatus(EPISODE1));
        assertTrue(new File(first.getFilePath(EPISODE1)).exists());
        assertEquals(first.getFilePath(EPISODE1), downloaded.get(0).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void theMapDropsItsEldestEntryAndKeepsFileNamesApart() throws Exception {
        List<String> events = new ArrayList<>();
        // Capacity 2, with a listener for deleted entries; statusListener logs changes of status
        // only.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) -> events.add("deleted " + key + " " + deleted));
        map.statusListener = (key, status) -> events.add(key + " " + status);
        // The file name comes from the URL's last path segment, without its query.
        map.setFileName("a", map.newFileName("http://site/x/show.mp3?session=1"));
        assertEquals("show.mp3", new File(map.getFilePath("a")).getName());
        // While "a" holds show.mp3, a different URL with the same name gets a 1_ prefix.
        assertEquals("1_show.mp3", map.newFileName("http://other/y/show.mp3"));
        File a = new File(map.getFilePath("a"));
        a.getParentFile().mkdirs();
        assertTrue(a.createNewFile());
        map.setCached("a", true);
        // setProgress alone logs no event; only the change of status to PAUSED does.
        map.setProgress("b", 5000);
        map.setProgressAndStatus("b", 6000, CacheItem.Status.PAUSED);
        assertEquals(Arrays.asList("b PAUSED"), events);

        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setProgress("b", 7000);
        // mergeFrom takes the other map's progress: 7000 replaces 6000.
        map.mergeFrom(other);
        assertEquals(7000, map.getProgress("b"));

        // A third key exceeds capacity 2 and evicts the eldest, "a"; its file is deleted, and the
        // deletion is logged after c's status event.
        map.setStatus("c", CacheItem.Status.QUEUED);
        Host.run();
        assertFalse(map.hasKey("a"));
        assertFalse(a.exists());
        assertTrue(map.hasKey("b") && map.hasKey("c"));
        assertEquals(Arrays.asList("b PAUSED", "c QUEUED", "deleted a true"), events);
        // With "a" gone, show.mp3 is free again and needs no prefix.
        assertEquals("show.mp3", map.newFileName("http://other/y/show.mp3"));
    }
}
