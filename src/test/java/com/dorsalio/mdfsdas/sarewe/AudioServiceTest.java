/*
 * Tests the background audio service under Robolectric by starting it with play, pause, next,
 * previous and stop intents, then checking its state, its foreground notification and the
 * broadcasts it sends. setUp wraps the service in a Host, records five broadcast actions into
 * heard, copies a bundled tone into app storage and gives the service a three-track playlist of an
 * asset, a device file and a URL. send starts the service and pumps its work, and play moves the
 * main looper's clock so that tracks can run out. heard() reports and clears what was broadcast
 * since its last call, so a test calls it to reset before checking a later step.
 */
package com.dorsalio.mdfsdas.sarewe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The background player, driven by the intents the screens send it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Joined with "broadcast." or "extra." to form the action and extra names the service uses, as
     * in setUp, send and heard().
     */
    static final String PREFIX = "com.dorsalio.mdfsdas.sarewe.";

    Host host;
    AudioService service;
    Playlist playlist;
    List<Intent> heard;

    @Before
    public void setUp() throws IOException {
        host = new Host(AudioService.class);
        service = host.service(AudioService.class);
        heard = host.listen(PREFIX + "broadcast.STATE_CHANGED", PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED",
                PREFIX + "broadcast.POSITION_CHANGED", PREFIX + "broadcast.TRACK_CHANGED",
                PREFIX + "broadcast.ERROR");
        // An asset, a file on the device and a file on a server.
        File file = new File(host.app.getFilesDir(), "tone2.wav");
        // The second track must be a real path, so the asset is copied into the app's files
        // directory; try-with-resources closes both streams even if the copy fails.
        try (InputStream in = host.app.getAssets().open("Audio481352/tone2.wav");
                FileOutputStream out = new FileOutputStream(file)) {
            out.write(in.readAllBytes());
        }
        playlist = build(new String[] {"tone1.wav", file.getPath(), "http://127.0.0.1:8765/ep.wav"},
                new String[] {"asset", "file", "url"});
        service.setPlaylist(playlist);
    }

    /**
     * Builds a playlist named Tones, which the notification shows as its title, from parallel
     * arrays of names and types, with fixed titles Low, High and Far and a third array of three
     * nulls; a one-file call still gives its track the title Low, as the error test relies on.
     */
    Playlist build(String[] files, String[] types) {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(host.app);
        builder.key = PlaylistManagerTest.KEY;
        builder.name = "Tones";
        return builder.expand(files, new String[] {"Low", "High", "Far"}, new String[3], types).build();
    }

    /**
     * An index of -1 leaves out TRACK_INDEX, as the pause, stop, next and previous intents do; 0
     * is a real track, hence the >= 0 test. pump lets the service handle the intent before the
     * caller asserts.
     */
    void send(String action, int index) {
        Intent intent = new Intent(action, null, host.app, AudioService.class);
        if (index >= 0) {
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
        }
        host.app.startService(intent);
        host.pump();
    }

    /**
     * Advances the main looper's clock by the given time, running each task that falls due, then
     * lets the Host settle; the tones last 30 000 ms, so 31 seconds takes a playing track past its
     * end.
     */
    static void play(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        Host.idle();
    }

    /** The broadcasts' names since the last call. */
    List<String> heard() {
        List<String> names = new ArrayList<>();
        for (Intent intent : heard) {
            // Strips the shared prefix, so PREFIX + "broadcast.ERROR" becomes ERROR; a
            // STATE_CHANGED entry is replaced by its STATE extra, such as Playing.
            String name = intent.getAction().substring((PREFIX + "broadcast.").length());
            names.add(name.equals("STATE_CHANGED") ? intent.getStringExtra(PREFIX + "extra.STATE") : name);
        }
        heard.clear();
        return names;
    }

    @Test
    public void playsPausesResumesSeeksAndStops() {
        send(service.getPlayAction(), 1);
        assertEquals(List.of("NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "Preparing", "Playing",
                "POSITION_CHANGED"), heard());
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("High", service.getNowPlayingText());
        assertTrue(service.getCurrentItem().matches(playlist.getItem(1)) && service.hasTrack());
        assertEquals(30_000, service.getDuration());
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("Tones", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("High", shown.extras.getString(Notification.EXTRA_TEXT));

        play(Duration.ofSeconds(5));
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // After five seconds of play the position is at least 5000 ms, and the PLAY sent while
        // paused must resume from there rather than restart.
        int at = service.getCurrentPosition();
        assertTrue(at >= 5000);
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying() && service.getCurrentPosition() >= at);

        // Clears older broadcasts, so heard.get(0) below is the one that seekTo sends, carrying
        // the new position in SEEK_POSITION.
        heard();
        service.seekTo(20_000);
        Host.idle();
        assertEquals(20_000, service.getCurrentPosition());
        assertEquals(20_000, heard.get(0).getIntExtra(PREFIX + "extra.SEEK_POSITION", -1));

        // A PLAY after setAutoPlay(false) starts the paused track again.
        send(service.getPauseAction(), -1);
        service.setAutoPlay(false);
        send(service.getPlayAction(), 1);
        assertTrue(service.getCurrentPosition() < 1000);

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped() && !service.hasTrack());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void previousAndNextStepThroughThePlaylist() {
        // From track 0, two NEXTs reach track 2; a third NEXT on the last track leaves the index
        // at 2, and PREV then returns to track 1 and keeps playing.
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getNextAction(), -1);
        assertEquals("Far", service.getNowPlayingText());
        send(service.getNextAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        send(service.getPrevAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.getCurrentItem().matches(playlist.getItem(1)) && service.isPlaying());
    }

    @Test
    public void theRepeatModeDecidesWhatFollowsTheEndOfATrack() {
        // With the mode the service starts in, the end of the last track stops playback;
        // ALL_TRACKS wraps from track 2 to track 0, and ONE_TRACK replays track 0 while still
        // broadcasting TRACK_CHANGED.
        send(service.getPlayAction(), 2);
        play(Duration.ofSeconds(31));
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        play(Duration.ofSeconds(31));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        heard();
        play(Duration.ofSeconds(31));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(heard().contains("TRACK_CHANGED") && service.isPlaying());
    }

    @Test
    public void shufflePlaysEveryTrackOnceInARandomOrder() {
        send(service.getPlayAction(), 1);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        // Each pass records the current index, failing if one repeats, then runs past the track's
        // end; the loop ends when the service stops after the last shuffled track.
        while (service.isPlaying()) {
            assertTrue(played.add(playlist.getCurrentIndex()));
            play(Duration.ofSeconds(31));
        }
        assertEquals(Set.of(0, 1, 2), played);
    }

    @Test
    public void aTrackThatCannotBePlayedGivesAnError() {
        service.setPlaylist(build(new String[] {"missing.wav"}, new String[] {"asset"}));
        send(service.getPlayAction(), 0);
        assertEquals("Unable to play Low", lastError());
        assertEquals(List.of("NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "Preparing", "Stopped",
                "ERROR"), heard());
        assertTrue(service.isStopped() && shadowOf(service).isForegroundStopped());

        service.setPlaylist(null);
        send(service.getPlayAction(), 0);
        assertEquals("No track to play", lastError());
    }

    /**
     * Reads the newest recorded broadcast without clearing the list; both callers expect it to be
     * the ERROR one.
     */
    String lastError() {
        return heard.get(heard.size() - 1).getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
    }

    @Test
    public void aPlayRequestForAnUnloadedPlaylistWaitsForItsManager() throws IOException {
        // The playlist is saved where its manager can load it and dropped from the service, so the
        // PLAY intent carries the playlist id, the title and a PendingIntent that starts the
        // manager's load; the service is expected to run it and play track 2 once the same
        // playlist is back.
        new Playlist.PlaylistLoader(playlist).save(host.app, PlaylistManagerTest.FILE);
        service.setPlaylist(null);
        Intent load = Audio481352_PlaylistManager.createLoadIntent(host.app, PlaylistManagerTest.FILE);
        Intent intent = new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", 2)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(PREFIX + "extra.TITLE", "Far")
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(host.app, 0, load, PendingIntent.FLAG_IMMUTABLE));
        host.app.startService(intent);
        host.pump();
        assertTrue(service.isPlaying() && service.getPlaylist().isSamePlaylist(playlist));
        assertEquals("Far", service.getCurrentItem().title);
    }
}
