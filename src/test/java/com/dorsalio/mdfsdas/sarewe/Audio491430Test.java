/*
 * Drives the Audio491430 screen through Robolectric against a loopback server whose files the
 * tests edit as they go: two tones, a live stream and a podcast feed. The tests cover playback
 * controls, shuffle and repeat across restarts, and track info, including the stream's status
 * line. They also cover the permission steps for setting sounds, sharing, refresh, and downloads
 * kept by the cache. Screen, player, cache and controller are inherited from AudioScreenCase;
 * setUp fills the served files and clears the statically held playlist before each test calls
 * open().
 */
package com.dorsalio.mdfsdas.sarewe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Audio491430 screen opened from the launcher, on its tones, a live stream and a feed served on loopback. */
@RunWith(RobolectricTestRunner.class)
public class Audio491430Test extends AudioScreenCase<Audio491430> {

    /**
     * Served by Host.serve and changed in place later, so whatever the map holds when a request
     * arrives decides the answer; the refresh and status tests depend on this.
     */
    final Map<String, byte[]> files = new HashMap<>();
    String base;

    public Audio491430Test() {
        super(Audio491430.class);
    }

    @Before
    public void setUp() throws Exception {
        server = Host.serve(files);
        base = Host.base(server);
        // feed() builds urls from base, so base has to be assigned first.
        feed("Episode");
        files.put("/ep1.wav", new byte[20_000]);
        // Points Playlist at the loopback server, where the live stream's "/7.html" status page is
        // also served.
        System.setProperty(Playlist.SERVER_PROPERTY, base);
        Audio491430_PlaylistManager.setCurrentPlaylist(null);
    }

    /** The podcast feed with an episode of each title, at ep1.wav, ep2.wav, ... */
    void feed(String... titles) {
        // For example, feed("Episode", "Later episode") lists Episode at base/ep1.wav and Later
        // episode at base/ep2.wav inside a feed titled Tone cast.
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < titles.length; i++) {
            items.append("<item><title>").append(titles[i]).append("</title><enclosure url=\"")
                    .append(base).append("/ep").append(i + 1).append(".wav\"/></item>");
        }
        files.put("/Audio491430/feed.xml", ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
                + "<title>Tone cast</title>" + items + "</channel></rss>").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void showsThePlaylistAndReloadsTheSavedOneOnReturn() {
        open();
        assertEquals(List.of("Low tone", "High tone", "Live radio", "Episode"), titles());
        assertEquals("No track", text(R.id.track_title));

        // The titles stay unchanged after the return, which shows that the saved playlist was
        // loaded rather than the feed expanded again.
        feed("Episode", "Later episode"); // a new expansion would show two episodes
        leaveAndReturn();
        assertEquals(PlaylistStatus.SAVED, Audio491430_PlaylistManager.getStatus(screen));
        assertEquals(List.of("Low tone", "High tone", "Live radio", "Episode"), titles());
    }

    @Test
    public void playsFromARowAndTheControlsFollowThePlayer() {
        open();
        row(0).performClick();
        host.pump();
        assertTrue(player.isPlaying());
        assertEquals("Low tone", text(R.id.track_title));
        assertEquals("0:30", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Two seconds of fake time is 2000 ms, which is 2 whole seconds, shown as "0:02".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("0:02", text(R.id.time_current));

        seek(12_000);
        assertEquals(12_000, player.getCurrentPosition());
        assertEquals("0:12", text(R.id.time_current));

        click(R.id.next);
        assertEquals("High tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Low tone", player.getNowPlayingText());

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View elapsed = screen.findViewById(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int first = elapsed.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // VISIBLE is 0, INVISIBLE is 4 and GONE is 8, so a sum of 4 only comes from one VISIBLE
        // and one INVISIBLE: the label changed between the two half-seconds.
        assertEquals(View.VISIBLE + View.INVISIBLE, first + elapsed.getVisibility()); // it blinks

        click(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, elapsed.getVisibility());
        option(R.id.stop);
        assertTrue(player.isStopped());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreRememberedAcrossRestarts() {
        open();
        switchOn(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        switchOn(R.id.indicator_repeat);
        // The first press on repeat gives ONE_TRACK; the menu then sets ALL_TRACKS, which must
        // come back after the restart.
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        option(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        controller.pause().stop().destroy();

        open();
        android.view.Menu menu = shadowOf(screen).getOptionsMenu();
        // The menu is prepared by hand so that its checked items reflect the modes restored on
        // reopening.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        option(R.id.shuffle_mode_off);
        click(R.id.indicator_repeat);
        // From ALL_TRACKS, a press on the repeat indicator wraps around to OFF.
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
        assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
    }

    @Test
    public void tellsTrackInfoOfAnAssetAndOfALiveStream() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // The status values follow TrackInfo2's constructor order, as the asserted text shows: 3
        // current listeners, status 1 (online), peak 9, most 100, 2 unique, 128 kbps, then the
        // song.
        files.put("/7.html", "<html><body>3,1,9,100,2,128,Tone FM - Hello</body></html>".getBytes());
        open();
        askInfo(0);
        assertEquals(List.of("Low tone", "Tone maker", "Tones", "2024"), List.of(info(R.id.title_text),
                info(R.id.artist_text), info(R.id.album_text), info(R.id.year_text)));
        assertNull(info(R.id.shoutcast_text));

        askInfo(2);
        // For a stream, the title is the row's title, a blank line, then the current song from the
        // status page.
        assertEquals("Live radio\n\nTone FM - Hello", info(R.id.title_text));
        assertEquals("Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 9\n"
                + "Most listeners: 100\nBitrate: 128 kbps", info(R.id.shoutcast_text));
        assertNull(info(R.id.artist_text));
        asksInfoAcrossATurn(0, "Low tone");
    }

    @Test
    public void trackInfoWhenTheLookupFails() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The retriever throws for every asset, so the info view falls back to the row's title and
        // description, with no tags shown.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"),
                new IllegalArgumentException("unreadable"));
        open();
        askInfo(1);
        assertEquals("High tone", info(R.id.title_text));
        assertEquals("A one-second tone at 523 Hz", info(R.id.description_text));
        assertNull(info(R.id.artist_text));

        askInfo(2); // the server has no status page
        assertEquals("Live radio", info(R.id.title_text));
        assertNull(info(R.id.shoutcast_text));
        // The page now exists, yet the next check proves it is not fetched again.
        files.put("/7.html", "<html><body>3,1,9,100,2,128,Song</body></html>".getBytes());
        askInfo(2); // a stream whose page failed is not asked again
        assertNull(info(R.id.shoutcast_text));
    }

    @Test
    public void setsATrackAsEachSoundThroughThePermissionSteps() {
        // Registers a media provider so the chosen sounds can actually be stored and read back
        // through RingtoneManager below.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.Media.class, "media");
        open();
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(0, 1); // ringtone: first the system settings, then storage
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult settings =
                shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
        String[] storage = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(screen.getApplication()).grantPermissions(storage);
        screen.onRequestPermissionsResult(1, storage, new int[] {PackageManager.PERMISSION_GRANTED});
        host.pump();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        // With both rights now held, these choices set the notification and alarm sounds without
        // further prompts.
        choose(1, 2);
        choose(1, 3);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    /**
     * Takes the next started activity, checks that it is a send, and returns its text.
     */
    String shared() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        open();
        choose(1, 4);
        assertEquals("Listening to High tone", shared());
        row(3).performClick();
        host.pump();
        option(R.id.share);
        // An episode's share carries its title and url, with no feed title in parentheses.
        assertEquals("Listening to Episode " + base + "/ep1.wav", shared());
    }

    @Test
    public void refreshExpandsTheFeedAgainAndLeavingSavesThePlaylist() throws Exception {
        open();
        feed("Episode", "Later episode");
        option(R.id.refresh);
        assertEquals(List.of("Low tone", "High tone", "Live radio", "Episode", "Later episode"), titles());
        row(4).performClick();
        controller.pause().stop();
        host.pump();
        // Stopping saves the refreshed list; the saved JSON must hold the newly added episode.
        assertEquals(PlaylistStatus.SAVED, Audio491430_PlaylistManager.getStatus(screen));
        String saved = new String(java.nio.file.Files.readAllBytes(
                new File(screen.getFilesDir(), "Audio491430_playlist.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("Later episode"));
    }

    @Test
    public void downloadsPlaysCancelsDeletesAndResetsFromTheRowMenu() throws Exception {
        open();
        String episode = base + "/ep1.wav";
        assertNull(rowItem(0, 12)); // a tone is in the app already
        assertNull(rowItem(2, 12)); // a live stream has no end
        choose(3, 12);
        // The download choice is offered only for the episode; afterwards the cache marks it
        // downloaded and the file exists.
        assertTrue(cache.getCacheItem(episode).downloaded);
        assertEquals("Downloaded", download(3));
        assertTrue(new File(cache.getItemPath(episode)).exists());

        choose(3, 19);
        assertEquals("", download(3));
        assertFalse(new File(cache.getItemPath(episode)).exists());
        assertFalse(cache.isInCache(episode));

        choose(3, 11);
        assertTrue(cache.getCacheItem(episode).downloaded);
        assertEquals(episode, player.getCurrentItem().uri);
        assertTrue(player.isPlaying());
        player.seekTo(5_000);
        Host.idle();
        choose(3, 18);
        // Here the reset is exact: 5000 ms goes back to 0.
        assertEquals(0, player.getCurrentPosition());

        // The download is deleted first, so the cancel starts with no file on disk.
        choose(3, 19);
        downloadAndCancel(3, "/ep1.wav");
        assertFalse(cache.getCacheItem(episode).downloaded);
        // A cancelled download leaves the row with neither the downloaded flag nor this choice.
        assertNull(rowItem(3, 13));
        streamsThenPlaysTheDownloadOffline(3, episode);
    }

    @Test
    public void soundsAreRefusedForAStreamWithoutStorageOrWithoutPermission() {
        open();
        String[] storage = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(screen.getApplication()).grantPermissions(storage);
        choose(2, 3);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(0, 2);
        assertEquals("No storage is mounted to keep the notification sound", ShadowToast.getTextOfLatestToast());
        // Storage is remounted so the steps below reach the permission checks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        shadowOf(screen.getApplication()).denyPermissions(storage);
        choose(0, 1);
        screen.onRequestPermissionsResult(1, storage, new int[] {PackageManager.PERMISSION_DENIED});
        // Once the rationale flag is set, the screen explains its reason in a dialog before it
        // asks for storage.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], true);
        choose(0, 2); // the reason is told first; Cancel asks nothing
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(0, 3); // the system settings come back without the right
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                android.app.Activity.RESULT_CANCELED, null);
        host.pump();
        // The only storage request is the first one, code 1, and no default sound is set for any
        // of the three types.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM}) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, type));
        }
    }

    @Test
    public void aFailedRefreshStopsTheSpinnerAndKeepsTheRows() {
        open();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        files.remove("/Audio491430/feed.xml");
        screen.onOptionsItemSelected(refresh);
        // The refresh item shows a spinner action view while the refresh runs and clears it when
        // the fetch fails, leaving the four rows in place.
        assertNotNull(refresh.getActionView());
        host.pump();
        assertNull(refresh.getActionView());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio491430_PlaylistManager.getStatus(screen));
        assertEquals(4, titles().size());
    }

    @Test
    public void aDownloadWhoseFileIsGoneIsOfferedAgainOnReturn() {
        open();
        choose(3, 12);
        leaveAndReturn();
        assertNotNull(rowItem(3, 19)); // the file is there: it stays downloaded
        assertTrue(new File(cache.getItemPath(base + "/ep1.wav")).delete());
        leaveAndReturn();
        // After the file is deleted, the return clears the downloaded flag, so delete is no longer
        // offered and download is offered again.
        assertFalse(cache.getCacheItem(base + "/ep1.wav").downloaded);
        assertNull(rowItem(3, 19));
        assertNotNull(rowItem(3, 12));
    }
}
