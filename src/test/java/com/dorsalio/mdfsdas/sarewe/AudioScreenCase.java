package com.dorsalio.mdfsdas.sarewe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * What the audio screens' tests share: the player and cache bound, storage mounted, and the steps
 * a user takes on a screen opened from the launcher. Each test serves its tracks in server.
 */
abstract class AudioScreenCase<T extends Activity> {

    /**
     * The screen under test; open() finds its launcher row by this class, so it must be listed in
     * Dashboard.SCREENS.
     */
    private final Class<T> type;
    Host host;
    HttpServer server;
    AudioService player;
    AudioCacheService cache;
    ActivityController<T> controller;
    T screen;

    AudioScreenCase(Class<T> type) {
        this.type = type;
    }

    @Before
    public void bindServices() {
        // Storage is mounted before the services are created, so the cache service starts with
        // somewhere to write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run at once on the calling thread, so their results are in place when a
        // step's pump returns; asksInfoAcrossATurn swaps this out for a while.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Set before the Host creates the services, so they start with this cache entry.
        AudioCacheService.putCache("audio_cache.dat", null);
        host = new Host(AudioService.class, AudioCacheService.class);
        player = host.service(AudioService.class);
        cache = host.service(AudioCacheService.class);
    }

    /**
     * Each test must have set server by now. stop(0) closes it without waiting, and clearing the
     * property keeps the next test from reaching this server.
     */
    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty(Playlist.SERVER_PROPERTY);
    }

    /** Opens the screen from the launcher's list, as a user does. */
    void open() {
        Activity dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        ListView list = (ListView) ((ViewGroup) dashboard.findViewById(android.R.id.content)).getChildAt(0);
        // The row's position is the class's index in Dashboard.SCREENS, so the list must have laid
        // out that row for getChildAt to find it.
        int row = Arrays.asList(Dashboard.SCREENS).indexOf(type);
        list.performItemClick(list.getChildAt(row), row, row);
        // The screen is built from the intent the click started, so it gets whatever the dashboard
        // put in it.
        controller = Robolectric.buildActivity(type, shadowOf(dashboard).getNextStartedActivity()).setup();
        screen = controller.get();
        // Lets what the screen started during setup run before any assertion.
        host.pump();
    }

    /**
     * Sends the screen to the background and back. The pump after each half lets the work started
     * by stop and by resume run, such as the cache sync on return.
     */
    void leaveAndReturn() {
        controller.pause().stop();
        host.pump();
        controller.restart().start().resume();
        host.pump();
    }

    View row(int index) {
        return ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) screen.findViewById(R.id.recycler)).getChildCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        host.pump();
    }

    /** Drags the seek bar to ms, as a user does. */
    void seek(int ms) {
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag does; setProgress would
        // report fromUser false.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, ms, true);
        Host.idle();
    }

    /**
     * True when the screen handled the item's id.
     */
    boolean option(int id) {
        boolean handled = screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.pump();
        return handled;
    }

    /** The item of the group in the row's context menu as a long press builds it; null when absent. */
    MenuItem rowItem(int row, int group) {
        // A fresh menu on each call; the first item of the group wins.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** The word the row shows for its track's download state. */
    String download(int row) {
        return ((TextView) row(row).findViewById(R.id.row_download)).getText().toString();
    }

    /** Clicks an indicator whose mode is off, which turns it on: its tint changes with the mode. */
    void switchOn(int indicator) {
        // The mode must be off before the click. The tint is read before and after, and the
        // assertion holds only if the click changed it.
        int off = ((PorterDuffColorFilter) ((ImageView) screen.findViewById(indicator)).getColorFilter()).getColor();
        click(indicator);
        assertNotEquals(off, ((PorterDuffColorFilter) ((ImageView) screen.findViewById(indicator)).getColorFilter()).getColor());
    }

    /** Selects the row menu's item of the group, leaving what it starts undelivered. */
    boolean select(int row, int group) {
        // No pump here: the intent the item starts is not yet delivered, so the caller decides
        // when it arrives.
        return screen.onContextItemSelected(rowItem(row, group));
    }

    void choose(int row, int group) {
        assertTrue(select(row, group));
        host.pump();
    }

    /**
     * Starts the row's download of path from a server that holds it after its first bytes, cancels
     * it there, then lets the server go on.
     */
    void downloadAndCancel(int row, String path) throws InterruptedException {
        // asked opens once the first 10 bytes are sent, so the download is under way. release
        // holds back the other 990 of the declared 1000 until the cancel has been delivered.
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, 1000);
            exchange.getResponseBody().write(new byte[10]);
            exchange.getResponseBody().flush();
            asked.countDown();
            try {
                // The wait is bounded, so a cancel that never arrives cannot hold the server
                // thread for good.
                release.await(10, TimeUnit.SECONDS);
                exchange.getResponseBody().write(new byte[990]);
            } catch (Exception e) {
                // the client has gone
            }
            exchange.close();
        });
        // Group 12 starts the row's download and group 13 cancels it.
        assertTrue(select(row, 12));
        host.deliver();
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        // Lets the row's view catch up, so "Downloading" proves the cancel hits a running
        // download.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Downloading", download(row));
        assertTrue(select(row, 13));
        host.deliver();
        // Released only after the cancel, so the rest of the body meets a closed or finished
        // client.
        release.countDown();
        host.pump();
        // HttpServer refuses a second context for the same path, so removing it lets a later call
        // serve the path again.
        server.removeContext(path);
    }

    /** Asks for a row's track info; Robolectric prepares a managed dialog only as it creates it. */
    void askInfo(int row) {
        // Removing dialog 2 makes the next request create it afresh, so it is prepared with this
        // row's info.
        screen.removeDialog(2);
        choose(row, 6);
    }

    /** Turned while an asset's info is looked up, the screen looks it up again once recreated. */
    void asksInfoAcrossATurn(int row, String title) {
        // An executor that drops tasks keeps the lookup from finishing before the turn. It is
        // restored before recreate, so the recreated screen's lookup runs.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        askInfo(row);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller.recreate();
        screen = controller.get();
        // Robolectric keeps managed dialogs itself and restores none: show the one a device
        // restores (id 3, getting track info) before the playlist is back.
        screen.showDialog(3);
        host.pump();
        assertEquals(title, info(R.id.title_text));
    }

    /** The shown track-info dialog's text of the view, or null when the view is hidden. */
    static String info(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /**
     * Plays the row's episode from its URL, then downloads it and plays it again with the server
     * gone: the cache sync on each return marks it STREAMING, then PLAYING. The player's
     * notification opens this screen.
     */
    void streamsThenPlaysTheDownloadOffline(int row, String uri) {
        row(row).performClick();
        host.pump();
        leaveAndReturn();
        assertEquals(CacheItem.Status.STREAMING, cache.getCacheItem(uri).state);
        // The notification's content intent must open this very screen.
        Intent open = shadowOf(shadowOf(player).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(type.getName(), open.getComponent().getClassName());

        // Group 12 downloads the track; the pump lets the download finish.
        choose(row, 12);
        // With the server stopped and the URL set to fail with IOException, playback can only come
        // from the downloaded file.
        server.stop(0);
        ShadowMediaPlayer.addException(DataSource.toDataSource(uri), new IOException("the server is gone"));
        row(row).performClick();
        host.pump();
        leaveAndReturn();
        assertTrue(player.isPlaying());
        assertEquals(CacheItem.Status.PLAYING, cache.getCacheItem(uri).state);
    }

    void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app-op mode for this app's own uid and package.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                android.os.Process.myUid(), host.app.getPackageName(), mode);
    }
}
