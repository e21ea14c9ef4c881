/*
 * Exercises AudioCacheService under Robolectric in two ways: through start intents named AC plus
 * action. with extras under the X prefix, and through direct calls on the instance returned by
 * binding. Tracks come from local HTTP servers, the default one answering from the files map.
 * Outcomes are read from local broadcasts, the saved cache files, item paths on disk and the
 * notification manager's shadow. Each setUp clears the in-memory map for audio_cache.dat, mounts
 * storage and makes async tasks run at once, so downloads finish within a pump. Each broadcast
 * heard is stored under its short name, and only the last of each kind is kept.
 */
package com.dorsalio.mdfsdas.sarewe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of each extra the service reads or sends, for example X + FROM_URI.
     */
    private static final String X = "com.dorsalio.mdfsdas.sarewe.extra.";
    /**
     * Prefix of the service's action and broadcast names, followed by action. or broadcast.
     */
    private static final String AC = "com.dorsalio.mdfsdas.sarewe.AudioCache.";
    /**
     * Cache file the tests save to and load from.
     */
    private static final String CACHE = "audio_cache.dat";
    /**
     * The 40000-byte track body, filled in setUp and compared byte for byte with what lands on
     * disk.
     */
    private static final byte[] TRACK = new byte[40_000];

    /**
     * Served paths mapped to bodies; a test removes an entry to make a second fetch fail.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    /**
     * Last broadcast of each kind, keyed as DOWNLOADED, ERROR and so on; null means none arrived.
     */
    private final Map<String, Intent> heard = new HashMap<>();
    private Host host;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Storage must read as mounted; the storage test below shows that with it removed the
        // service refuses to download or delete.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AudioCacheService.putCache(CACHE, null); // a new process holds no maps
        // Each byte holds its index modulo 256, running 0 to 127 and then -128 upward, so a
        // shifted or truncated copy fails assertArrayEquals.
        for (int i = 0; i < TRACK.length; i++) {
            TRACK[i] = (byte) i;
        }
        files.put("/a.mp3", TRACK);
        server = Host.serve(files);
        base = Host.base(server);
        host = new Host(AudioCacheService.class);
        // Listens for the five result broadcasts of the service, under the default category.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : new String[] {"DOWNLOADED", "DELETED", "ERROR", "LOADED", "ALREADY_IN_CACHE"}) {
            filter.addAction(AC + "broadcast." + a);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Drops AC and the 10 characters of broadcast., so AC + broadcast.DOWNLOADED is
                // stored under DOWNLOADED.
                heard.put(intent.getAction().substring(AC.length() + 10), intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Stops at once, with no grace period for open exchanges.
        server.stop(0);
    }

    /** Binds as the screens do and returns the service from its binder. */
    private AudioCacheService bind() {
        // A one-element array lets the anonymous connection hand the service out.
        AudioCacheService[] bound = new AudioCacheService[1];
        host.app.bindService(new Intent(host.app, AudioCacheService.class), new ServiceConnection() {
            @SuppressWarnings("unchecked")
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is a ServiceBinder whose serviceRef leads to the running instance.
                bound[0] = ((ServiceBinder<AudioCacheService>) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback runs on the main looper; without idling, bound[0] would still be
        // null here.
        Host.idle();
        return bound[0];
    }

    /**
     * Sends an explicit start intent with the action and the source URI, then pumps so the service
     * completes the work.
     */
    private void start(String action, String uri) {
        host.app.startService(new Intent(AC + "action." + action, null, host.app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", uri));
        host.pump();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void downloadsTrackIntoCacheWithProgressNotification() throws Exception {
        // Binding first gives an instance that can be asked for paths and state after the intent
        // is handled.
        AudioCacheService cache = bind();
        List<Notification> shown = new ArrayList<>();
        IntentFilter progress = new IntentFilter("com.dorsalio.mdfsdas.sarewe.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        // Snapshots the download notification at each progress broadcast, because it is gone once
        // the download ends.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(notifications().getNotification(R.id.audio_download_notification));
            }
        }, progress);
        String uri = base + "/a.mp3";
        start("DOWNLOAD", uri);

        Intent downloaded = heard.get("DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(X + "FROM_URI"));
        String path = cache.getItemPath(uri);
        assertEquals(path, downloaded.getStringExtra(X + "TO_PATH"));
        // The file at the item path holds the served bytes unchanged.
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isInCache(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(uri).state);
        // The last snapshot names the file and shows progress equal to its maximum, 40000 of
        // 40000.
        Notification last = shown.get(shown.size() - 1);
        assertEquals(new File(path).getName(), last.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(TRACK.length, last.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(TRACK.length, last.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // No notification is left once the download is done.
        assertEquals(0, notifications().size());
    }

    @Test
    public void downloadAndPlaySendsAutoplayIntentWhenDone() {
        // The service fires this PendingIntent after the download, so test.PLAY must be the first
        // broadcast the app sent.
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        host.app.startService(new Intent(AC + "action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", base + "/a.mp3")
                .putExtra(X + "AUTOPLAY", true)
                .putExtra(X + "AUTOPLAY_INTENT", play));
        host.pump();

        assertNotNull(heard.get("DOWNLOADED"));
        assertEquals("test.PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void cancelsRunningAndQueuedDownloads() throws Exception {
        // requested trips once the slow server has sent its first bytes, release lets it send the
        // rest, and requests counts fetches.
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger requests = new AtomicInteger();
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Sends 1000 of the 40000 bytes, then blocks for up to ten seconds, so the first download
        // is mid-body when it is cancelled.
        slow.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, TRACK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TRACK, 0, 1000);
                out.flush();
                requested.countDown();
                release.await(10, TimeUnit.SECONDS);
                out.write(TRACK, 1000, TRACK.length - 1000);
            } catch (Exception e) {
                // the client has gone
            }
        });
        slow.start();
        try {
            AudioCacheService cache = bind();
            String running = Host.base(slow) + "/running.mp3";
            String queued = Host.base(slow) + "/queued.mp3";
            // Two downloads are queued: the first runs while the second waits behind it.
            cache.queueDownload(running);
            cache.queueDownload(queued);
            host.deliver();
            // Cancelling only after the first bytes arrive makes this the cancel of a running
            // transfer.
            assertTrue(requested.await(10, TimeUnit.SECONDS));
            cache.cancelDownload(running);
            cache.cancelDownload(queued);
            host.deliver();
            // The server resumes only after both cancels are delivered; the pump then lets the
            // worker finish.
            release.countDown();
            host.pump();

            // A single request means the queued download never reached the server.
            assertEquals(1, requests.get());
            for (String uri : new String[] {running, queued}) {
                assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(uri).state);
                assertFalse(new File(cache.getItemPath(uri)).exists());
                // Neither the final file nor its .part partial file remains.
                assertFalse(new File(cache.getItemPath(uri) + ".part").exists());
            }
            assertNull(heard.get("DOWNLOADED"));
            assertEquals(0, notifications().size());

            cache.queueDownload(queued); // asked after the cancel, so it runs
            host.pump();
            assertEquals(queued, heard.get("DOWNLOADED").getStringExtra(X + "FROM_URI"));
            // The second request is the re-queued download.
            assertEquals(2, requests.get());
        } finally {
            slow.stop(0);
        }
    }

    @Test
    public void deletesDownloadedFile() {
        AudioCacheService cache = bind();
        String uri = base + "/a.mp3";
        start("DOWNLOAD", uri);
        String path = cache.getItemPath(uri);
        assertTrue(new File(path).exists());

        // DELETE removes the file but keeps the entry, now back at READY.
        start("DELETE", uri);

        assertEquals(path, heard.get("DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isInCache(uri));
        assertEquals(CacheItem.Status.READY, cache.getCacheItem(uri).state);
    }

    @Test
    public void savesCacheMapAndLoadsItBackInNewService() throws Exception {
        AudioCacheService cache = bind();
        // Naming the cache file makes the service save its map there, as the file check below
        // shows.
        cache.setCurrentFile(CACHE);
        String uri = base + "/a.mp3";
        start("DOWNLOAD", uri);
        String path = cache.getItemPath(uri);
        assertTrue(host.app.getFileStreamPath(CACHE).exists());

        // Ends the service and drops its in-memory map, so the next service starts with none.
        cache.onDestroy();
        AudioCacheService.putCache(CACHE, null);
        host = new Host(AudioCacheService.class);
        AudioCacheService again = bind();
        // The new service does not know the track until it is told which file to load.
        assertFalse(again.isInCache(uri));
        again.setCurrentFile(CACHE);
        // The load runs as service work, so it completes only after the pump, when LOADED names
        // the file.
        host.pump();

        assertEquals(CACHE, heard.get("LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(again.isInCache(uri));
        assertEquals(path, again.getItemPath(uri));
    }

    @Test
    public void mergesLegacyScreenCacheAndRemovesIt() throws Exception {
        File legacyFile = host.app.getFileStreamPath("Audio481352_cache.dat");
        // Writes a map with one downloaded entry to the old screen's file name.
        AudioCacheMap legacy = new AudioCacheMap(null);
        legacy.setFileName("http://old/track.mp3", "old.mp3");
        legacy.setDownloaded("http://old/track.mp3", true);
        legacy.write(legacyFile);
        AudioCacheService cache = bind();
        cache.setCurrentFile(CACHE);
        // The legacy file is merged into the current map and then deleted.
        cache.loadIfNotFound("Audio481352_cache.dat");
        host.pump();

        assertEquals("Audio481352_cache.dat", heard.get("LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(cache.isInCache("http://old/track.mp3"));
        assertFalse(legacyFile.exists());
        // Asking again for a file that was already loaded starts no service.
        cache.loadIfNotFound("Audio481352_cache.dat");
        assertNull(shadowOf(host.app).peekNextStartedService());

        // With ONLY_IF_CHANGED the save still writes, since the merge changed the map.
        host.app.startService(new Intent(AC + "action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(X + "ONLY_IF_CHANGED", true));
        host.pump();
        assertTrue(AudioCacheMap.read(host.app.getFileStreamPath(CACHE)).isDownloaded("http://old/track.mp3"));
    }

    @Test
    public void download404OrHtmlInPlaceOfAudioEndsInError() throws Exception {
        AudioCacheService cache = bind();
        // The default server has no such path, so it answers 404.
        String uri = base + "/missing.mp3";
        start("DOWNLOAD", uri);

        Intent error = heard.get("ERROR");
        assertEquals(uri, error.getStringExtra(X + "FILE"));
        // The message carries the status, the entry becomes ERROR, and no notification remains.
        assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(uri).state);
        assertFalse(cache.isInCache(uri));
        assertEquals(0, notifications().size());

        HttpServer html = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers 200 with a 6-byte HTML body, so a page served in place of audio is rejected by
        // its content type.
        html.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("<html>".getBytes());
            exchange.close();
        });
        html.start();
        try {
            uri = Host.base(html) + "/track.mp3";
            start("DOWNLOAD", uri);

            assertTrue(heard.get("ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
            // No file is kept at the item path.
            assertFalse(new File(cache.getItemPath(uri)).exists());
            assertFalse(cache.isInCache(uri));
        } finally {
            html.stop(0);
        }
    }

    @Test
    public void trackAlreadyInCacheOrNoStorageLeavesNoNotification() {
        AudioCacheService cache = bind();
        String uri = base + "/a.mp3";
        start("DOWNLOAD", uri);
        // With the body gone a second fetch would fail, so ALREADY_IN_CACHE shows that none was
        // needed.
        files.remove("/a.mp3");

        start("DOWNLOAD", uri);
        assertEquals(cache.getItemPath(uri), heard.get("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertEquals(CacheItem.Status.READY, cache.getCacheItem(uri).state);
        assertEquals(0, notifications().size());

        // With storage removed, both calls return false, and no service start or notification
        // follows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(cache.downloadItem(base + "/b.mp3", false, false, null));
        assertFalse(cache.deleteItem(uri));
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertEquals(0, notifications().size());
    }

    @Test
    public void downloadForCacheFileSwitchedAwayIsRecordedInThatFile() throws Exception {
        AudioCacheService cache = bind();
        cache.setCurrentFile(CACHE);
        // Pumps so the switch to CACHE is done before the download is queued.
        host.pump();
        String uri = base + "/a.mp3";
        cache.queueDownload(uri);
        // The file is switched before the queued download runs; its result still goes to the file
        // that was current when it was queued.
        cache.setCurrentFile("other_cache.dat");
        host.pump();

        assertEquals(uri, heard.get("DOWNLOADED").getStringExtra(X + "FROM_URI"));
        // The current map for other_cache.dat lacks the track, while the saved CACHE file has it
        // with a path that exists.
        assertFalse(cache.isCached(uri));
        AudioCacheMap saved = AudioCacheMap.read(host.app.getFileStreamPath(CACHE));
        assertTrue(saved.isDownloaded(uri));
        assertTrue(new File(saved.getPath(uri)).exists());
        assertEquals(0, notifications().size());
    }

    @Test
    public void unreadableOrMissingCacheFiles() throws Exception {
        // The current file and one legacy file hold bytes that cannot be read as a map;
        // Audio491431_cache.dat does not exist.
        Files.write(host.app.getFileStreamPath(CACHE).toPath(), "junk".getBytes());
        File legacy = host.app.getFileStreamPath("Audio491430_cache.dat");
        Files.write(legacy.toPath(), "junk".getBytes());
        AudioCacheService cache = bind();
        cache.setCurrentFile(CACHE);
        cache.loadIfNotFound("Audio491430_cache.dat");
        cache.loadIfNotFound("Audio491431_cache.dat");
        host.pump();

        assertEquals("", heard.get("ERROR").getStringExtra(X + "FILE"));
        assertNull(heard.get("LOADED"));
        // An unreadable legacy file is neither loaded nor deleted.
        assertTrue(legacy.exists());
        cache.loadIfNotFound("Audio491431_cache.dat"); // marked as not found
        assertNull(shadowOf(host.app).peekNextStartedService());
        cache.loadIfNotFound("Audio491430_cache.dat"); // unreadable, so asked for again
        assertNotNull(shadowOf(host.app).peekNextStartedService());
    }
}
