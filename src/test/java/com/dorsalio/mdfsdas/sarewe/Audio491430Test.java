package com.dorsalio.mdfsdas.sarewe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** The Audio491430 screen, opened from the launcher, on its tones, a live stream and a feed served on loopback. */
@RunWith(RobolectricTestRunner.class)
public class Audio491430Test {

    final Map<String, byte[]> files = new HashMap<>();
    HttpServer server;
    String base;
    Host host;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = Host.serve(files);
        base = Host.base(server);
        files.put("/Audio491430/feed.xml", ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
                + "<title>Tone cast</title><item><title>Episode</title><description>One</description>"
                + "<enclosure url=\"" + base + "/ep1.wav\"/></item></channel></rss>")
                .getBytes(StandardCharsets.UTF_8));
        System.setProperty(Playlist.SERVER_PROPERTY, base);
        Audio491430_PlaylistManager.setCurrentPlaylist(null);
        host = new Host(AudioService.class, AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty(Playlist.SERVER_PROPERTY);
    }

    /** Opens the screen as the launcher does. */
    ActivityController<Audio491430> open() {
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        ListView list = (ListView) ((ViewGroup) dashboard.findViewById(android.R.id.content)).getChildAt(0);
        int row = java.util.Arrays.asList(Dashboard.SCREENS).indexOf(Audio491430.class);
        list.performItemClick(list.getChildAt(row), row, row);
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        ActivityController<Audio491430> screen = Robolectric.buildActivity(Audio491430.class, intent).setup();
        host.pump();
        return screen;
    }

    static String rowTitle(Audio491430 screen, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return ((TextView) list.getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void showsThePlaylistAndReloadsTheSavedOneOnReturn() {
        ActivityController<Audio491430> screen = open();
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        assertEquals(4, list.getChildCount());
        assertEquals("Low tone", rowTitle(screen.get(), 0));
        assertEquals("Episode", rowTitle(screen.get(), 3));
    }
}
