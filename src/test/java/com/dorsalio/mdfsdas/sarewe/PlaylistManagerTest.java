/*
 * Tests the playlist manager services by sending them action intents and reading back the local
 * broadcasts and the status each manager records. setUp serves a two-episode RSS feed at
 * /Audio481352/feed.xml on loopback and points Playlist.SERVER_PROPERTY at that server, so an
 * EXPAND fetches this feed; tearDown stops the server and clears the property. Every request goes
 * through send, which starts the service and pumps the Host, so all broadcasts of one request are
 * recorded before the asserts run, and heard(prefix) drains them. setUp also clears the
 * Audio481352 manager's current playlist through its static setter, so a playlist set by one test
 * does not carry into the next.
 */
package com.dorsalio.mdfsdas.sarewe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The playlist managers, driven through their intents, with the feed served on loopback. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Every extra the managers read or send is named by this prefix plus a suffix such as
     * FILENAME, STATUS or PLAYLIST_ID; the loop over the other managers uses the same prefix with
     * each manager's own action prefix.
     */
    static final String EXTRA = "com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.";
    /**
     * The id the skeleton playlist carries and the player asks for; an expanded playlist keeps it
     * as its id.
     */
    static final String KEY = "Audio481352/playlist_885812_714959_481352";
    /**
     * Saved and loaded in the app's private files directory, which getFileStreamPath resolves.
     */
    static final String FILE = "Audio481352_playlist.json";
    /**
     * Actions are named PREFIX + "action." + verb and broadcasts PREFIX + "broadcast." + name.
     */
    static final String PREFIX = Audio481352_PlaylistManager.getActionPrefix();

    Host host;
    HttpServer server;
    /**
     * Starts empty so heard(prefix) works before any listen call; listen then swaps in the Host's
     * recording list.
     */
    List<Intent> heard = new ArrayList<>();

    /** A podcast feed of two episodes on the given server. */
    static byte[] feed(String base) {
        // The first item has a description and a typed enclosure, the second has neither; the
        // channel image url becomes the playlist's imageUrl.
        return ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Tone cast</title>"
                + "<description>Tones</description><link>" + base + "/</link>"
                + "<image><url>" + base + "/art.png</url><title>Art</title></image>"
                + "<item><title>First</title><description>One</description>"
                + "<enclosure url=\"" + base + "/ep1.wav\" type=\"audio/wav\"/></item>"
                + "<item><title>Second</title><enclosure url=\"" + base + "/ep2.wav\"/></item>"
                + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
    }

    @Before
    public void setUp() throws Exception {
        // No bound services, so each service is created on first use.
        host = new Host();
        // The empty map only gets a started server and its port; its catch-all context is then
        // removed, so the feed path is the only context and any other path, such as the one under
        // "/gone", finds none.
        server = Host.serve(new java.util.HashMap<>());
        String base = Host.base(server);
        server.removeContext("/");
        // base is read before the handler is made, so the feed's links name this same server and
        // port.
        server.createContext("/Audio481352/feed.xml", exchange -> {
            byte[] body = feed(base);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // EXPAND reaches the feed through this property;
        // reportsOneErrorForEachFailedOrCancelledRequest makes the feed unreachable by pointing it
        // under "/gone".
        System.setProperty(Playlist.SERVER_PROPERTY, base);
        Audio481352_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Cleared so later tests do not inherit the base of a server that has stopped.
        System.clearProperty(Playlist.SERVER_PROPERTY);
    }

    void listen(String prefix) {
        // ERROR is heard along with the four playlist broadcasts, so a failed request shows up as
        // a broadcast too.
        heard = host.listen(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED",
                prefix + "broadcast.ERROR");
    }

    /** The last broadcasts' names since the previous call, without the prefix. */
    List<String> heard(String prefix) {
        List<String> names = new ArrayList<>();
        for (Intent intent : heard) {
            // Drops PREFIX + "broadcast.", so PREFIX + "broadcast.PLAYLIST_SAVED" becomes
            // "PLAYLIST_SAVED".
            names.add(intent.getAction().substring((prefix + "broadcast.").length()));
        }
        // Clearing makes each call return only what came since the previous one; tests call it and
        // ignore the answer to drop earlier broadcasts.
        heard.clear();
        return names;
    }

    /** What a screen hands the manager before EXPAND: an empty playlist under its key. */
    static Playlist skeleton(Context context) {
        // Only the key is set and expand is never called, so the playlist is empty but has its id.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
        builder.key = KEY;
        return builder.build();
    }

    void send(Class<? extends Service> cls, String prefix, String action, String file) {
        Intent intent = new Intent(prefix + "action." + action, null, host.app, cls);
        if (file != null) {
            intent.putExtra(EXTRA + "FILENAME", file);
        }
        // EXPAND names the four resource arrays that list the tracks and asks for a save
        // afterwards, which is why a successful expansion broadcasts PLAYLIST_EXPANDED and then
        // PLAYLIST_SAVED.
        if (action.equals("EXPAND")) {
            intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio481352_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio481352_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio481352_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio481352_track_types)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        }
        host.app.startService(intent);
        // pump hands the intent to onStartCommand and runs the loopers, a worker's among them,
        // until idle, so the request has finished when send returns.
        host.pump();
    }

    void send(String action, String file) {
        send(Audio481352_PlaylistManager.class, PREFIX, action, file);
    }

    /** Asks the player for the playlist's third track while no saved copy of it exists. */
    AudioService playWhileNoCopyIsSaved(Class<? extends Service> cls, String prefix) {
        // The same player instance is returned on each call; setPlaylist(null) makes it lack the
        // playlist again in every round.
        AudioService player = host.service(AudioService.class);
        player.setPlaylist(null);
        // The player gets this LOAD as a PendingIntent; it names "none.json", which no test
        // writes, so this load cannot give the player its playlist.
        Intent load = new Intent(prefix + "action.LOAD", null, host.app, cls).putExtra(EXTRA + "FILENAME", "none.json");
        // Track index 2 is the third item; in the expanded playlist that is the feed's first
        // episode, "First".
        host.app.startService(new Intent(player.getPlayAction(), null, host.app, AudioService.class)
                .putExtra(AudioServiceTest.PREFIX + "extra.TRACK_INDEX", 2)
                .putExtra(AudioServiceTest.PREFIX + "extra.PLAYLIST_ID", KEY)
                .putExtra(AudioServiceTest.PREFIX + "extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(host.app, 0, load, PendingIntent.FLAG_IMMUTABLE)));
        host.pump();
        // Drops the broadcasts of that failed load so the next check sees only the following
        // request's.
        heard.clear();
        return player;
    }

    /** A file that holds no playlist fails the load, which says so. */
    void loadsACorruptFile(Class<? extends Service> cls, String prefix, String file,
            Function<ContextWrapper, PlaylistStatus> status) throws IOException {
        // "{" opens a JSON object and never closes it, so the file cannot be read as a playlist.
        Files.writeString(host.app.getFileStreamPath(file).toPath(), "{");
        send(cls, prefix, "LOAD", file);
        // The failure reason travels in the STATUS extra of the first broadcast.
        assertEquals(cls.getName(), "ERROR_LOADING", heard.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(cls.getName(), List.of("PLAYLIST_NOT_LOADED"), heard(prefix));
        // The status reader is passed in because the managers name it differently, readStatus or
        // getStatus.
        assertEquals(cls.getName(), PlaylistStatus.ERROR_LOADING, status.apply(host.app));
    }

    static PlaylistStatus status(ContextWrapper context) {
        return Audio481352_PlaylistManager.readStatus(context);
    }

    @Test
    public void expandsTheFeedIntoItsEpisodesAndSavesThePlaylist() {
        listen(PREFIX);
        assertTrue(Playlist.isExpandable(host.app, R.array.Audio481352_track_types,
                R.array.Audio481352_track_files));
        Audio481352_PlaylistManager.setCurrentPlaylist(skeleton(host.app));
        // The player asks for the playlist before EXPAND, so the checks after EXPAND show the
        // expansion reaching a waiting player.
        AudioService player = playWhileNoCopyIsSaved(Audio481352_PlaylistManager.class, PREFIX);

        send("EXPAND", FILE);

        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard(PREFIX));
        // The player, which waited for index 2, is playing the feed's first episode once the
        // expansion is done.
        assertTrue(player.isPlaying() && player.getCurrentItem().title.equals("First"));
        assertEquals(PlaylistStatus.SAVED, status(host.app));
        assertFalse(Audio481352_PlaylistManager.isLoading(host.app));
        Playlist playlist = Audio481352_PlaylistManager.getCurrentPlaylist();
        assertEquals(KEY, playlist.id);
        assertEquals("Tone cast", playlist.name);
        assertEquals(Host.base(server) + "/art.png", playlist.imageUrl);
        assertEquals("Audio481352", playlist.assetFolder);
        // Indices 0 and 1 come from the resource arrays as asset tracks; index 2 is the feed's
        // first episode.
        assertEquals(5, playlist.size());
        assertEquals("tone1.wav", playlist.getItem(0).uri);
        assertTrue(playlist.getItem(1).isAsset());
        AudioItem episode = playlist.getItem(2);
        assertEquals("First", episode.title);
        assertEquals(Host.base(server) + "/ep1.wav", episode.uri);
        // An episode with a typed enclosure can be cached and is not treated as a live stream.
        assertTrue(episode.isCacheable() && !episode.type.isLiveStream());
        assertTrue(host.app.getFileStreamPath(FILE).isFile());
    }

    @Test
    public void loadsASavedPlaylistWhileFreshAndReportsStaleOrMissingOnes() throws IOException {
        listen(PREFIX);
        Audio481352_PlaylistManager.setCurrentPlaylist(skeleton(host.app));
        send("EXPAND", FILE);
        Playlist saved = Audio481352_PlaylistManager.getCurrentPlaylist();
        // Drops the EXPAND broadcasts.
        heard(PREFIX);

        send("LOAD", FILE);
        assertEquals(List.of("PLAYLIST_LOADED"), heard(PREFIX));
        assertEquals(PlaylistStatus.FRESH, status(host.app));
        Playlist loaded = Audio481352_PlaylistManager.getCurrentPlaylist();
        // The load builds a new object that matches the saved one in content and in order.
        assertTrue(loaded != saved && loaded.isEqualTo(saved) && loaded.hasSameOrder(saved));
        assertEquals(saved.name, loaded.name);

        File file = host.app.getFileStreamPath(FILE);
        // Backdated by two days (2 × 86,400,000 ms): a file saved just now loads as FRESH, while
        // one this old fails a plain LOAD as STALE.
        file.setLastModified(System.currentTimeMillis() - 2 * 86_400_000L);
        send("LOAD", FILE);
        assertEquals("STALE", heard.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), heard(PREFIX));
        assertEquals(PlaylistStatus.STALE, status(host.app));

        // The load intent a play request carries takes a file of any age.
        host.app.startService(Audio481352_PlaylistManager.createLoadIntent(host.app, FILE));
        // The load intent from createLoadIntent is not refused over the file's age and resets the
        // status to FRESH.
        host.pump();
        assertEquals(List.of("PLAYLIST_LOADED"), heard(PREFIX));
        assertEquals(PlaylistStatus.FRESH, status(host.app));

        // Overwrites the same file with the unreadable content.
        loadsACorruptFile(Audio481352_PlaylistManager.class, PREFIX, FILE, PlaylistManagerTest::status);
        // With the file gone, LOAD reports NOT_FOUND rather than an error.
        file.delete();
        send("LOAD", FILE);
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), heard(PREFIX));
        assertEquals(PlaylistStatus.NOT_FOUND, status(host.app));
    }

    @Test
    public void savesTheCurrentPlaylistOnRequest() {
        listen(PREFIX);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(host.app);
        builder.key = KEY;
        // One asset track titled "Low"; SAVE writes it as it stands, with no expansion.
        Playlist playlist = builder.expand(new String[] {"tone1.wav"}, new String[] {"Low"},
                new String[] {""}, new String[] {"asset"}).build();
        Audio481352_PlaylistManager.setCurrentPlaylist(playlist);

        send("SAVE", FILE);

        assertEquals(List.of("PLAYLIST_SAVED"), heard(PREFIX));
        assertEquals(PlaylistStatus.SAVED, status(host.app));
        // Loading it back shows the saved file holds the title.
        send("LOAD", FILE);
        assertEquals("Low", Audio481352_PlaylistManager.getCurrentPlaylist().getItem(0).title);
    }

    @Test
    public void reportsOneErrorForEachFailedOrCancelledRequest() {
        listen(PREFIX);
        // setUp left no current playlist, so EXPAND fails with ERROR_EXPANDING.
        send("EXPAND", FILE);
        assertEquals(List.of("ERROR"), heard(PREFIX));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status(host.app));

        // With no current playlist, SAVE likewise fails with ERROR_SAVING.
        send("SAVE", FILE);
        assertEquals(List.of("ERROR"), heard(PREFIX));
        assertEquals(PlaylistStatus.ERROR_SAVING, status(host.app));

        // An unreachable feed fails the expansion.
        System.setProperty(Playlist.SERVER_PROPERTY, Host.base(server) + "/gone");
        // With a skeleton present, the only cause of failure here is the feed, which lies under
        // "/gone".
        Audio481352_PlaylistManager.setCurrentPlaylist(skeleton(host.app));
        send("EXPAND", FILE);
        // The ERROR broadcast carries the id of the playlist whose expansion failed.
        assertEquals(KEY, heard.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(List.of("ERROR"), heard(PREFIX));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status(host.app));

        // After CANCEL the manager answers each request once, as cancelled.
        send("CANCEL", null);
        // CANCEL sends none of the broadcasts heard here, so the single ERROR that follows belongs
        // to EXPAND.
        send("EXPAND", FILE);
        assertEquals(List.of("ERROR"), heard(PREFIX));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status(host.app));
        send("LOAD", FILE);
        assertEquals(List.of("ERROR"), heard(PREFIX));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status(host.app));
    }

    @Test
    public void theOtherManagersExpandSaveAndLoadTheSameWay() throws IOException {
        // One row per manager: its class, its action prefix, its playlist setter and its status
        // reader, which the managers name differently.
        Object[][] managers = {
            {Audio458382_PlaylistManager.class, Audio458382_PlaylistManager.getPrefix(),
                (Consumer<Playlist>) Audio458382_PlaylistManager::setCurrentPlaylist,
                (Function<ContextWrapper, PlaylistStatus>) Audio458382_PlaylistManager::getStatus},
            {Audio491429_PlaylistManager.class, Audio491429_PlaylistManager.getActionPrefix(),
                (Consumer<Playlist>) Audio491429_PlaylistManager::setCurrentPlaylist,
                (Function<ContextWrapper, PlaylistStatus>) Audio491429_PlaylistManager::readStatus},
            {Audio491430_PlaylistManager.class, Audio491430_PlaylistManager.getActionPrefix(),
                (Consumer<Playlist>) Audio491430_PlaylistManager::setCurrentPlaylist,
                (Function<ContextWrapper, PlaylistStatus>) Audio491430_PlaylistManager::getStatus},
            {Audio491431_PlaylistManager.class, Audio491431_PlaylistManager.getActionPrefix(),
                (Consumer<Playlist>) Audio491431_PlaylistManager::setCurrentPlaylist,
                (Function<ContextWrapper, PlaylistStatus>) Audio491431_PlaylistManager::readStatus},
        };
        for (Object[] m : managers) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) m[0];
            String prefix = (String) m[1];
            @SuppressWarnings("unchecked")
            Function<ContextWrapper, PlaylistStatus> status = (Function<ContextWrapper, PlaylistStatus>) m[3];
            heard.clear();
            // heard is replaced by a new recording list for this prefix; receivers from earlier
            // rounds still record into their old lists, which nothing reads.
            listen(prefix);
            ((Consumer<Playlist>) m[2]).accept(skeleton(host.app));
            // Each manager gets its own file, so no manager loads a file another one saved.
            String file = cls.getSimpleName() + ".json";
            AudioService player = playWhileNoCopyIsSaved(cls, prefix);

            send(cls, prefix, "EXPAND", file);
            assertEquals(cls.getName(), List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard(prefix));
            assertEquals(PlaylistStatus.SAVED, status.apply(host.app));
            assertEquals(cls.getName(), "First", player.getCurrentItem().title);

            send(cls, prefix, "LOAD", file);
            assertEquals(cls.getName(), List.of("PLAYLIST_LOADED"), heard(prefix));
            assertEquals(PlaylistStatus.FRESH, status.apply(host.app));
            loadsACorruptFile(cls, prefix, file, status);

            // Cancelled last, so earlier steps of this round are not affected.
            send(cls, prefix, "CANCEL", null);
            send(cls, prefix, "EXPAND", file);
            assertEquals(cls.getName(), List.of("ERROR"), heard(prefix));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status.apply(host.app));
        }
    }
}
