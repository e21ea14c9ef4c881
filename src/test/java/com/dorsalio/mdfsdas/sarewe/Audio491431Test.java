/*
 * Drives the Audio491431 screen under Robolectric the way a user would, opening it from the
 * launcher with the shared AudioScreenCase steps, against a local HTTP server that answers from
 * the files map. Each setUp puts an RSS feed, one episode's bytes and a stream lookup page into
 * that map. It also points Playlist's server property at the server and clears the current
 * playlist, so the screen's list is expanded from this feed. Tests then act on rows, buttons and
 * menus and check the bound AudioService and AudioCacheService, along with toasts, dialogs and
 * started intents. Tests change entries in the map while the server runs and expect the next fetch
 * to see the change.
 */
package com.dorsalio.mdfsdas.sarewe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.view.View;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Audio491431 screen as the launcher opens it, on its tones, a stream and a feed served here. */
@RunWith(RobolectricTestRunner.class)
public class Audio491431Test extends AudioScreenCase<Audio491431> {

    /**
     * Row indexes into the expanded list Bell, Chime, Radio, Episode 1: Bell is row 0, Radio row 2
     * and the feed's first episode row 3.
     */
    static final int BELL = 0, RADIO = 2, EPISODE = 3;

    /**
     * Root URL of the server, taken in setUp; feed enclosures and the expected share text are
     * built from it.
     */
    String base;
    /**
     * Served paths mapped to bodies; tests add or remove entries while the server runs, for
     * example removing /7.html so the stream lookup fails.
     */
    final Map<String, byte[]> files = new HashMap<>();

    public Audio491431Test() {
        super(Audio491431.class);
    }

    /**
     * Builds an RSS 2.0 channel titled Tone cast with items numbered from 1, each with an
     * enclosure at base/epN.wav. For example, feed(base, 2) gives Episode 1 at base/ep1.wav and
     * Episode 2 at base/ep2.wav, and zero episodes gives an empty channel. Only ep1.wav is put in
     * files.
     */
    static byte[] feed(String base, int episodes) {
        StringBuilder feed = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Tone cast</title>");
        for (int i = 1; i <= episodes; i++) {
            feed.append("<item><title>Episode ").append(i).append("</title><enclosure url=\"")
                    .append(base).append("/ep").append(i).append(".wav\"/></item>");
        }
        // UTF-8 bytes, which match the XML declaration because it names no other encoding.
        return feed.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
    }

    @Before
    public void setUp() throws Exception {
        // The server must exist before base can be read from it, and base before the feed, whose
        // enclosure URLs embed it.
        server = Host.serve(files);
        base = Host.base(server);
        files.put("/Audio491431/feed.xml", feed(base, 1));
        // The episode body is 4000 zero bytes; the row-menu test downloads and plays it.
        files.put("/ep1.wav", new byte[4000]);
        // The stream lookup page; the Radio assertions expect a title ending in Band - Song and a
        // listener line of 3 (2 unique), both taken from this line.
        files.put("/7.html", "<html><body>3,1,9,100,2,128,Band - Song</body></html>".getBytes(StandardCharsets.ISO_8859_1));
        // The base class clears this property after each test.
        System.setProperty(Playlist.SERVER_PROPERTY, base);
        // The current playlist is set through a static call, so without this reset one test's
        // playlist would carry into the next.
        Audio491431_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Takes the next activity the screen started, consuming it, and requires a send action so its
     * text extra can be checked.
     */
    Intent lastShare() {
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, chooser.getAction());
        return chooser;
    }

    @Test
    public void showsItsPlaylistAndReloadsTheSavedExpansionOnReturn() {
        open();
        assertEquals(List.of("Bell", "Chime", "Radio", "Episode 1"), titles());
        assertEquals("No track", text(R.id.track_title));

        // Stopping the screen writes the playlist to its JSON file; the pump runs that pending
        // work before the file is checked.
        controller.pause().stop();
        host.pump();
        assertTrue(host.app.getFileStreamPath("Audio491431_playlist.json").exists());

        files.put("/Audio491431/feed.xml", feed(base, 2)); // a reload, not a new expansion
        controller.restart();
        host.pump();
        assertEquals(List.of("Bell", "Chime", "Radio", "Episode 1"), titles());
    }

    @Test
    public void playsTappedRowAndFollowsThePlayerThroughItsControls() {
        open();
        // Pumping after the tap lets the player state and the controls catch up before the checks.
        row(BELL).performClick();
        host.pump();
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals("Bell", player.getCurrentItem().title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // The Bell track totals 30 seconds, so the seek to 20 s below stays inside it.
        assertEquals("0:30", text(R.id.time_total));

        // Advancing the main looper two seconds moves the elapsed label to 0:02, so the label is
        // refreshed on the looper's clock.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("0:02", text(R.id.time_current));
        // seek reports 20000 ms as a user drag; both the player position and the label land on 20
        // s.
        seek(20_000);
        assertEquals(20_000, player.getCurrentPosition());
        assertEquals("0:20", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(AudioService.State.Paused, player.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View elapsed = screen.findViewById(R.id.time_current);
        // While paused, the elapsed time blinks: hidden after half a second, shown again after the
        // next half.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, elapsed.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, elapsed.getVisibility());

        click(R.id.play);
        assertEquals(AudioService.State.Playing, player.getState());
        click(R.id.next);
        assertEquals("Chime", player.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Bell", player.getCurrentItem().title);
        // Stop is a menu option, not a button, and it resets the elapsed label to 0:00.
        option(R.id.stop);
        assertEquals(AudioService.State.Stopped, player.getState());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptAcrossRestarts() {
        open();
        // switchOn also checks that the indicator's tint changed, and the toast and the mode
        // confirm the click.
        switchOn(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        // The menu options set the same modes as the indicators: off makes play sequential, and on
        // shuffles again before repeat is turned on.
        option(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
        option(R.id.shuffle_mode_on);
        switchOn(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        option(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        // Destroying the screen and opening it anew checks that the modes come back from the saved
        // playlist.
        controller.pause().stop().destroy();

        open();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        // One click from all-tracks repeat turns repeat off.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
    }

    @Test
    public void trackInfoOfAnAssetAndALiveStream() throws Exception {
        open();
        List<Runnable> background = new ArrayList<>();
        // Collects the screen's background tasks instead of running them, so the tags can be
        // registered before the lookup reads them.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        choose(BELL, 6);
        // The device's decoder reads the tags of the descriptor the screen opened.
        Field worker = AsyncTask.class.getDeclaredField("mWorker");
        worker.setAccessible(true);
        Object work = worker.get(screen.trackInfoTask);
        Field params = work.getClass().getSuperclass().getDeclaredField("mParams");
        params.setAccessible(true);
        AssetFileDescriptor afd = (AssetFileDescriptor) ((Object[]) params.get(work))[0];
        // The shadow retriever matches metadata by data source, so the source is built from the
        // same descriptor, offset and length the screen passes.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ringers");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // Runs the held lookup; idling then delivers its result into the dialog.
        background.remove(0).run();
        Host.idle();
        assertEquals("Ringers", info(R.id.artist_text));
        assertEquals("Tones", info(R.id.album_text));
        assertEquals("2024", info(R.id.year_text));
        // The description comes from the playlist entry, not from the tags.
        assertEquals("A one-second tone at 523 Hz", info(R.id.description_text));

        // From here tasks run at once, so each askInfo finishes in place.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The Radio info comes from the served /7.html line; a second ask reads the shoutcast view
        // from a fresh dialog.
        askInfo(RADIO);
        assertTrue(info(R.id.title_text).endsWith("Band - Song"));
        askInfo(RADIO);
        assertTrue(info(R.id.shoutcast_text).startsWith("Stream is online\nListeners: 3 (2 unique)"));
        asksInfoAcrossATurn(BELL, "Bell");
    }

    @Test
    public void trackInfoWhenTheLookupFails() {
        open();
        files.remove("/7.html");
        askInfo(RADIO);
        // The title falls back to the list's own title, and the stream view is hidden, which info
        // reports as null.
        assertEquals("Radio", info(R.id.title_text));
        askInfo(RADIO);
        assertNull(info(R.id.shoutcast_text));
        // an asset without tags shows what the list knows
        askInfo(BELL);
        assertEquals("A one-second tone at 523 Hz", info(R.id.description_text));
        askInfo(BELL);
        assertNull(info(R.id.artist_text));
        // an asset that cannot be opened says so
        ShadowDialog.reset();
        // Changing the entry's uri in place makes the next lookup try gone.wav; the failure is
        // reported by a toast.
        player.getPlaylist().getItem(BELL).uri = "gone.wav";
        choose(BELL, 6);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsTracksAsSoundsThroughThePermissionSteps() {
        // Registers the test Media provider under the media authority, so the screen's media calls
        // have a provider to reach.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.Media.class, "media");
        // With the write-settings op errored, the first request goes through the permission
        // dialog.
        writeSettings(AppOpsManager.MODE_ERRORED);
        open();
        choose(BELL, 1);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // Accepting the dialog starts the system write-settings page for a result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Allowing the op and returning OK leads the screen on to request external storage write
        // access.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // Request code 1 with grant result 0, which is PackageManager.PERMISSION_GRANTED,
        // completes the chain.
        screen.onRequestPermissionsResult(1, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {0});
        choose(BELL, 2);
        choose(BELL, 3);
        host.pump();
        // Groups 1 to 3 have now run, and all three default sound types must hold a URI.
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
        }
        // a live stream is refused
        choose(RADIO, 3);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        open();
        // For a feed episode, the shared text adds the channel title and the enclosure URL to the
        // track title.
        choose(EPISODE, 4);
        assertEquals("Listening to Episode 1 (Tone cast) " + base + "/ep1.wav",
                lastShare().getStringExtra(Intent.EXTRA_TEXT));
        choose(BELL, 14);
        // After group 14 on the Bell row, the share option gives only the title.
        option(R.id.share);
        assertEquals("Listening to Bell", lastShare().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheFeedAgain() {
        open();
        files.put("/Audio491431/feed.xml", feed(base, 2));
        // Refresh fetches the changed feed again instead of reloading the saved expansion, so the
        // list grows to five rows.
        option(R.id.refresh);
        assertEquals(List.of("Bell", "Chime", "Radio", "Episode 1", "Episode 2"), titles());
    }

    @Test
    public void rowMenuDownloadsPlaysCancelsDeletesAndResets() throws Exception {
        open();
        String episode = base + "/ep1.wav";
        // The helper starts a download with group 12 and cancels it with group 13 while the server
        // holds back the body.
        downloadAndCancel(EPISODE, "/ep1.wav");
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(episode).state);
        assertFalse(cache.isInCache(episode));

        // Group 12 again, this time uninterrupted, downloads the whole file, and the row shows
        // Downloaded.
        choose(EPISODE, 12);
        assertTrue(cache.isInCache(episode));
        assertEquals("Downloaded", download(EPISODE));
        // Group 19 removes the download: the label empties, and the row menu stops offering group
        // 19.
        choose(EPISODE, 19);
        assertEquals("", download(EPISODE));
        assertFalse(cache.isInCache(episode));
        assertNull(rowItem(EPISODE, 19));

        // Group 11 leaves the file cached and plays it from the episode's URI.
        choose(EPISODE, 11);
        assertTrue(cache.isInCache(episode));
        assertEquals(episode, player.getCurrentItem().uri);
        assertEquals(AudioService.State.Playing, player.getState());

        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(player.getCurrentPosition() >= 3000);
        // Group 18 sends the position back near the start.
        choose(EPISODE, 18);
        assertTrue(player.getCurrentPosition() < 1000);
        // Removes the download again so the helper can stream first and then play the download
        // offline.
        choose(EPISODE, 19);
        streamsThenPlaysTheDownloadOffline(EPISODE, episode);
    }
}
