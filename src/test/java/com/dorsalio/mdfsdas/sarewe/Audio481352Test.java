/*
 * Drives the Audio481352 screen through Robolectric against tracks that StartDriver serves on a
 * loopback HTTP server: two tones, a feed that expands into two episodes, and a live stream. The
 * tests cover the player controls, the row and options menus, track info, sharing, sound setting
 * and the download cache. Screen, player, cache, controller and server are inherited from
 * AudioScreenCase. Most steps pump the host or idle the main looper before asserting, because the
 * screen answers through posted work.
 */
package com.dorsalio.mdfsdas.sarewe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The audio screen Audio481352, opened from the launcher, on its tones, feed and stream served on loopback. */
@RunWith(RobolectricTestRunner.class)
public class Audio481352Test extends AudioScreenCase<Audio481352> {

    /**
     * Prefix for the extra keys that SetRingtoneService reads; nextSound appends AUDIO_ITEM,
     * AUDIO_FOLDER and RINGTONE_TYPE to it.
     */
    static final String RINGTONE = "com.dorsalio.mdfsdas.sarewe.SetRingtoneService.";

    public Audio481352Test() {
        super(Audio481352.class);
    }

    @Before
    public void setUp() throws Exception {
        // The playlist is held statically, so without this reset it would carry over from an
        // earlier test into open().
        Audio481352_PlaylistManager.setCurrentPlaylist(null);
        // Runs before open() because opening expands the feed that this server answers.
        server = StartDriver.serveTracks(host.app, "Audio481352");
        open();
    }

    /**
     * Advancing fake time on the main looper fires the timed progress and blink updates before the
     * asserts that follow.
     */
    static void play(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        Host.idle();
    }

    @Test
    public void showsItsExpandedPlaylistAndReloadsTheSavedOneOnReturn() {
        // The feed is expanded in place into its two episodes at indices 2 and 3, between the
        // tones and the live stream.
        assertEquals(List.of("Low tone", "High tone", "First", "Second", "Live radio"), titles());
        assertEquals("No track", text(R.id.track_title));
        AudioItem before = Audio481352_PlaylistManager.getCurrentPlaylist().getItem(2);

        controller.pause().stop();
        host.pump();
        assertEquals(PlaylistStatus.SAVED, Audio481352_PlaylistManager.readStatus(screen));
        server.stop(0); // the saved copy is read, the feed is not fetched again
        controller.restart().start().resume();
        host.pump();
        AudioItem after = Audio481352_PlaylistManager.getCurrentPlaylist().getItem(2);
        // A different instance with the same uri shows that the list was rebuilt from the saved
        // copy rather than kept in memory.
        assertNotSame(before, after);
        assertEquals(before.uri, after.uri);
        assertEquals("First", titles().get(2));
    }

    @Test
    public void playsFromARowAndTheControlsFollowThePlayer() {
        row(1).performClick();
        host.pump();
        assertTrue(player.isPlaying());
        assertEquals("High tone", text(R.id.track_title));
        // The tone lasts 30 000 ms, which is 30 s with no hours, so it formats as "0:30".
        assertEquals("0:30", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        play(Duration.ofMillis(5500));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(30_000, seekBar.getMax());
        // Progress is checked only as a lower bound because it moves on ticks; 5500 ms gives 5500
        // / 1000 = 5 whole seconds, shown as "0:05".
        assertTrue(seekBar.getProgress() >= 5000);
        assertEquals("0:05", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        TextView elapsed = screen.findViewById(R.id.time_current);
        // While paused, the elapsed time blinks: each 500 ms step flips its visibility, so one
        // step changes it and a second step restores it.
        int shown = elapsed.getVisibility();
        play(Duration.ofMillis(500));
        assertTrue(elapsed.getVisibility() != shown);
        play(Duration.ofMillis(500));
        assertEquals(shown, elapsed.getVisibility());

        click(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, elapsed.getVisibility());
        seek(20_000);
        assertEquals(20_000, player.getCurrentPosition());
        assertEquals("0:20", text(R.id.time_current));

        click(R.id.next);
        assertEquals("First", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("High tone", text(R.id.track_title));
        // Stopping resets the shown position to 0, which formats as "0:00", and brings back the
        // play button.
        assertTrue(option(R.id.stop));
        assertTrue(player.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreRemembered() {
        row(0).performClick();
        host.pump();
        switchOn(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
        // Each press advances the repeat mode: the first goes from OFF to ONE_TRACK and the second
        // to ALL_TRACKS.
        switchOn(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        option(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
        // The menu choices made last, sequential and one track, are the ones that must survive the
        // restart.
        option(R.id.shuffle_mode_off);
        option(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getPlaylist().shuffleMode);

        // Destroying and reopening drops the in-memory state, so the checks below read what was
        // saved.
        controller.pause().stop().destroy();
        host.pump();
        open();
        android.view.Menu menu = shadowOf(screen).getOptionsMenu();
        // The menu is prepared by hand so that its checked states reflect the restored modes.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Audio481352_PlaylistManager.getCurrentPlaylist().repeatMode);
    }

    @Test
    public void trackInfoForAnAssetAStreamAndAFailedLookup() {
        // Every asset file descriptor maps to the data source "asset", so the tags registered
        // below answer for any tone. No title tag is registered, so the title shown is the row's
        // own.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        choose(0, 6);
        assertEquals("Low tone", info(R.id.title_text));
        assertEquals("Tone Band", info(R.id.artist_text));
        assertEquals("Tones", info(R.id.album_text));
        assertEquals("2001", info(R.id.year_text));
        assertEquals(null, info(R.id.shoutcast_text));

        askInfo(4);
        assertTrue(info(R.id.title_text).endsWith("Tone - Live"));
        assertTrue(info(R.id.shoutcast_text).startsWith("Stream is online\nListeners: 3 (2 unique)"));
        assertEquals(null, info(R.id.artist_text));

        // With the server gone, the status lookup fails: the title falls back to the row's title
        // and the row's description appears instead.
        server.stop(0);
        askInfo(4);
        assertEquals("Live radio", info(R.id.title_text));
        assertEquals(null, info(R.id.shoutcast_text));
        assertEquals("A live stream", info(R.id.description_text));
        asksInfoAcrossATurn(0, "Low tone");
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmThroughThePermissionSteps() {
        // Both rights start refused so that the full path runs: a dialog, the system's
        // write-settings screen for a result, then a storage request with code 1.
        shadowOf(host.app).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        writeSettings(android.app.AppOpsManager.MODE_ERRORED);
        choose(0, 1);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        writeSettings(android.app.AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        screen.onRequestPermissionsResult(1, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {0});
        // The types are RingtoneManager's: TYPE_RINGTONE is 1, TYPE_NOTIFICATION is 2 and
        // TYPE_ALARM is 4, as the next two checks expect.
        assertEquals(1, nextSound("tone1.wav"));

        assertTrue(select(1, 2));
        assertEquals(2, nextSound("tone2.wav"));
        assertTrue(select(2, 3));
        // An episode reaches the service by its remote url.
        assertEquals(4, nextSound(Host.base(server) + "/ep1.wav"));

        // a live stream and missing storage are refused with a word
        choose(4, 3);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(0, 2);
        assertEquals("No storage is mounted to keep the notification sound", ShadowToast.getTextOfLatestToast());
    }

    /** The sound type of the next request to SetRingtoneService, checked to carry the track. */
    int nextSound(String uri) {
        Intent intent;
        do {
            intent = shadowOf(host.app).getNextStartedService();
        } while (!SetRingtoneService.class.getName().equals(intent.getComponent().getClassName()));
        assertEquals(uri, ((AudioItem) intent.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).uri);
        assertEquals("Audio481352", intent.getStringExtra(RINGTONE + "AUDIO_FOLDER"));
        return intent.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0);
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        // Sharing an episode gives its title, then the feed's title in parentheses, then its url.
        choose(2, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to First (Tone cast) " + Host.base(server) + "/ep1.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // With nothing playing, the share names a default title; after a tone starts, only its
        // title is shared.
        option(R.id.share);
        assertEquals("Listening to Sarewe", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        row(1).performClick();
        host.pump();
        option(R.id.share);
        assertEquals("Listening to High tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheFeedAgainAndLeavingSavesThePlaylist() {
        // Answers the feed path with a one-item feed, so the refresh has to fetch it again.
        server.createContext("/Audio481352/feed.xml", exchange -> {
            byte[] body = ("<rss><channel><title>New cast</title><item><title>Only</title>"
                    + "<enclosure url=\"" + Host.base(server) + "/ep1.wav\"/></item></channel></rss>").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        assertTrue(option(R.id.refresh));
        // The two old episodes give way to one, so 5 - 2 + 1 = 4 rows, with "Only" at index 2
        // where the feed was expanded.
        assertEquals(4, titles().size());
        assertEquals("Only", titles().get(2));

        File saved = screen.getFileStreamPath("Audio481352_playlist.json");
        // The saved file is removed first, so its presence after stopping proves that leaving
        // wrote it.
        saved.delete();
        controller.pause().stop();
        host.pump();
        assertEquals(PlaylistStatus.SAVED, Audio481352_PlaylistManager.readStatus(screen));
        assertTrue(saved.isFile());
    }

    @Test
    public void aFeedThatIsGoneKeepsTheListAndStopsTheRefresh() {
        server.stop(0);
        assertTrue(option(R.id.refresh));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio481352_PlaylistManager.readStatus(screen));
        assertEquals(5, titles().size());
    }

    @Test
    public void aDownloadWhoseFileIsGoneIsOfferedAgainWhenTheCacheReconnects() {
        String first = Host.base(server) + "/ep1.wav";
        choose(2, 12);
        assertNull(rowItem(2, 12));
        // The file is deleted outside the cache; on return the cache forgets the item, so
        // downloading is offered again and works.
        assertTrue(new File(cache.getItemPath(first)).delete());

        leaveAndReturn();
        assertFalse(cache.isInCache(first));
        choose(2, 12);
        assertTrue(cache.isInCache(first));
    }

    @Test
    public void rowMenuDownloadsPlaysCancelsDeletesAndResetsThePosition() throws Exception {
        String first = Host.base(server) + "/ep1.wav";
        assertNull(rowItem(0, 12)); // an asset is not downloaded
        choose(2, 12);
        assertTrue(cache.isInCache(first));
        assertEquals("Downloaded", download(2));
        File file = new File(cache.getItemPath(first));
        assertTrue(file.isFile());

        choose(2, 19);
        assertEquals("", download(2));
        assertFalse(file.exists());
        assertFalse(cache.isInCache(first));

        choose(2, 11);
        assertTrue(cache.isInCache(first));
        assertTrue(player.isPlaying());
        assertEquals("First", text(R.id.track_title));

        play(Duration.ofSeconds(5));
        // After 5 s of playback, this choice brings the position back under 1000 ms.
        choose(2, 18);
        assertTrue(player.getCurrentPosition() < 1000);

        String second = Host.base(server) + "/ep2.wav";
        // A cancelled download stays known as CANCELLED but does not count as cached.
        downloadAndCancel(3, "/ep2.wav");
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(second).state);
        assertFalse(cache.isInCache(second));
        streamsThenPlaysTheDownloadOffline(3, second);
    }
}
