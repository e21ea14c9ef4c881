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
import android.os.Environment;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Audio491431 screen as the launcher opens it, on its tones, a stream and a feed served here. */
@RunWith(RobolectricTestRunner.class)
public class Audio491431Test {

    static final String PREFIX = "com.dorsalio.mdfsdas.sarewe.";
    static final int BELL = 0, RADIO = 2, EPISODE = 3;

    Host host;
    HttpServer server;
    String base;
    final Map<String, byte[]> files = new HashMap<>();
    ActivityController<Audio491431> controller;
    Audio491431 screen;
    AudioService player;

    static byte[] feed(String base, int episodes) {
        StringBuilder feed = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Tone cast</title>");
        for (int i = 1; i <= episodes; i++) {
            feed.append("<item><title>Episode ").append(i).append("</title><enclosure url=\"")
                    .append(base).append("/ep").append(i).append(".wav\"/></item>");
        }
        return feed.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
    }

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AudioCacheService.putCache("audio_cache.dat", null);
        server = Host.serve(files);
        base = Host.base(server);
        files.put("/Audio491431/feed.xml", feed(base, 1));
        files.put("/ep1.wav", new byte[4000]);
        files.put("/7.html", "<html><body>3,1,9,100,2,128,Band - Song</body></html>".getBytes(StandardCharsets.ISO_8859_1));
        System.setProperty(Playlist.SERVER_PROPERTY, base);
        Audio491431_PlaylistManager.setCurrentPlaylist(null);
        host = new Host(AudioService.class, AudioCacheService.class);
        player = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty(Playlist.SERVER_PROPERTY);
    }

    Audio491431 open() {
        controller = Robolectric.buildActivity(Audio491431.class).setup();
        screen = controller.get();
        host.pump();
        return screen;
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    List<String> rows() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < screen.recyclerView.getChildCount(); i++) {
            titles.add(((TextView) screen.recyclerView.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        host.pump();
    }

    void menu(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.pump();
    }

    /** The row's context menu item of the given group, or null when the row does not offer it. */
    MenuItem rowItem(int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.recyclerView.getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    void rowMenu(int row, int group) {
        assertTrue(screen.onContextItemSelected(rowItem(row, group)));
        host.pump();
    }

    Intent lastShare() {
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, chooser.getAction());
        return chooser;
    }

    @Test
    public void showsItsPlaylistAndReloadsTheSavedExpansionOnReturn() {
        open();
        assertEquals(List.of("Bell", "Chime", "Radio", "Episode 1"), rows());
        assertEquals("No track", text(R.id.track_title));

        controller.pause().stop();
        host.pump();
        assertTrue(host.app.getFileStreamPath("Audio491431_playlist.json").exists());

        files.put("/Audio491431/feed.xml", feed(base, 2)); // a reload, not a new expansion
        controller.restart();
        host.pump();
        assertEquals(List.of("Bell", "Chime", "Radio", "Episode 1"), rows());
    }

    @Test
    public void playsTappedRowAndFollowsThePlayerThroughItsControls() {
        open();
        screen.recyclerView.getChildAt(BELL).performClick();
        host.pump();
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals("Bell", player.getCurrentItem().title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("0:30", text(R.id.time_total));

        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("0:02", text(R.id.time_current));
        SeekBar seek = screen.findViewById(R.id.seekbar);
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 20_000, true);
        Host.idle();
        assertEquals(20_000, player.getCurrentPosition());
        assertEquals("0:20", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(AudioService.State.Paused, player.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View elapsed = screen.findViewById(R.id.time_current);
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
        menu(R.id.stop);
        assertEquals(AudioService.State.Stopped, player.getState());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptAcrossRestarts() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
        menu(R.id.shuffle_mode_on);
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        controller.pause().stop().destroy();

        open();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
    }

    /** Opens the row's track info and returns the info dialog's text of the given view. */
    String info(int row, int id) {
        screen.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it
        rowMenu(row, 6);
        View view = screen.trackInfoView.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void trackInfoOfAnAssetAndALiveStream() throws Exception {
        open();
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        rowMenu(BELL, 6);
        // The device's decoder reads the tags of the descriptor the screen opened.
        Field worker = AsyncTask.class.getDeclaredField("mWorker");
        worker.setAccessible(true);
        Object work = worker.get(screen.trackInfoTask);
        Field params = work.getClass().getSuperclass().getDeclaredField("mParams");
        params.setAccessible(true);
        AssetFileDescriptor afd = (AssetFileDescriptor) ((Object[]) params.get(work))[0];
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ringers");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        background.remove(0).run();
        Host.idle();
        assertEquals("Ringers", ((TextView) screen.trackInfoView.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Tones", ((TextView) screen.trackInfoView.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2024", ((TextView) screen.trackInfoView.findViewById(R.id.year_text)).getText().toString());
        assertEquals("A one-second tone at 523 Hz", ((TextView) screen.trackInfoView.findViewById(R.id.description_text)).getText().toString());

        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        assertTrue(info(RADIO, R.id.title_text).endsWith("Band - Song"));
        assertTrue(info(RADIO, R.id.shoutcast_text).startsWith("Stream is online\nListeners: 3 (2 unique)"));
    }

    @Test
    public void trackInfoWhenTheLookupFails() {
        open();
        files.remove("/7.html");
        assertEquals("Radio", info(RADIO, R.id.title_text));
        assertNull(info(RADIO, R.id.shoutcast_text));
        // an asset without tags shows what the list knows
        assertEquals("A one-second tone at 523 Hz", info(BELL, R.id.description_text));
        assertNull(info(BELL, R.id.artist_text));
        // an asset that cannot be opened says so
        ShadowDialog.reset();
        player.getPlaylist().getItem(BELL).uri = "gone.wav";
        rowMenu(BELL, 6);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    void writeSettings(int mode) {
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                android.os.Process.myUid(), host.app.getPackageName(), mode);
    }

    @Test
    public void setsTracksAsSoundsThroughThePermissionSteps() {
        Robolectric.setupContentProvider(SetRingtoneServiceTest.Media.class, "media");
        writeSettings(AppOpsManager.MODE_ERRORED);
        open();
        rowMenu(BELL, 1);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        screen.onRequestPermissionsResult(1, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {0});
        rowMenu(BELL, 2);
        rowMenu(BELL, 3);
        host.pump();
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
        }
        // a live stream is refused
        rowMenu(RADIO, 3);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        open();
        rowMenu(EPISODE, 4);
        assertEquals("Listening to Episode 1 (Tone cast) " + base + "/ep1.wav",
                lastShare().getStringExtra(Intent.EXTRA_TEXT));
        rowMenu(BELL, 14);
        menu(R.id.share);
        assertEquals("Listening to Bell", lastShare().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheFeedAgain() {
        open();
        files.put("/Audio491431/feed.xml", feed(base, 2));
        menu(R.id.refresh);
        assertEquals(List.of("Bell", "Chime", "Radio", "Episode 1", "Episode 2"), rows());
    }

    @Test
    public void rowMenuDownloadsPlaysCancelsDeletesAndResets() throws Exception {
        open();
        AudioCacheService cache = host.service(AudioCacheService.class);
        String episode = base + "/ep1.wav";
        CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
        server.createContext("/ep1.wav", exchange -> {
            requested.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // answer now
            }
            exchange.sendResponseHeaders(200, 4000);
            exchange.getResponseBody().write(new byte[4000]);
            exchange.close();
        });
        screen.onContextItemSelected(rowItem(EPISODE, 12));
        host.deliver();
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        screen.onContextItemSelected(rowItem(EPISODE, 13));
        host.deliver();
        release.countDown();
        host.pump();
        server.removeContext("/ep1.wav");
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(episode).state);
        assertFalse(cache.isInCache(episode));

        rowMenu(EPISODE, 12);
        assertTrue(cache.isInCache(episode));
        rowMenu(EPISODE, 19);
        assertFalse(cache.isInCache(episode));
        assertNull(rowItem(EPISODE, 19));

        rowMenu(EPISODE, 11);
        assertTrue(cache.isInCache(episode));
        assertEquals(episode, player.getCurrentItem().uri);
        assertEquals(AudioService.State.Playing, player.getState());

        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(player.getCurrentPosition() >= 3000);
        rowMenu(EPISODE, 18);
        assertTrue(player.getCurrentPosition() < 1000);
    }
}
