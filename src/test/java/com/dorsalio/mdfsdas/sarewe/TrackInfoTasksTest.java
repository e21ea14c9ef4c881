/*
 * Tests StreamInfoTask, FileInfoTask and AssetInfoTask by running them against a loopback server
 * or Robolectric's media metadata retriever shadow. Both listeners append whatever they are
 * handed, info, url, tags or exception, to the shared heard list. finish waits for a task's
 * background work, runs the main looper so the result is handed over, checks that exactly one
 * result came and takes it, so each check sees only its own task's answer.
 */
package com.dorsalio.mdfsdas.sarewe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /**
     * Shared by both listeners, so results and errors land in one list, in the order they arrive.
     */
    private final List<Object> heard = new ArrayList<>();

    private final StreamInfoTask.Listener streamListener = new StreamInfoTask.Listener() {
        @Override public void onTrackInfo(TrackInfo2 info) { heard.add(info); }
        @Override public void onError(String url) { heard.add(url); }
    };

    private final TrackInfoListener fileListener = new TrackInfoListener() {
        @Override public void onTrackInfo(TrackMetadata metadata) { heard.add(metadata); }
        @Override public void onError(Exception ex) { heard.add(ex); }
    };

    /** Waits for the background part, then runs the hand-over on the UI thread. */
    private Object finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get returns once the background work is done, but the listener call is still queued on
        // the main looper until the idle below.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Each task must answer exactly once, with a result or with an error.
        assertEquals(1, heard.size());
        return heard.remove(0);
    }

    @Test
    public void streamInfoReadsTheServersStatusLine() throws Exception {
        // The page is served at /7.html while the stream is asked for at /live, and the task finds
        // it; the page is ISO-8859-1 encoded.
        HttpServer server = Host.serve(Map.of("/7.html",
                "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>3,1,9,100,2,128,Band, The - Song &amp; Dance</body></html>"
                        .getBytes("ISO-8859-1")));
        try {
            String stream = Host.base(server) + "/live";
            TrackInfo2 info = (TrackInfo2) finish(new StreamInfoTask(streamListener).execute(stream));
            // The first six comma fields map in order to listeners, status, peak, maximum, unique
            // and bitrate.
            assertEquals(List.of(3, 1, 9, 100, 2, 128), List.of(info.currentListeners, info.status,
                    info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
            // The song is the text after the sixth comma, commas included, with "&amp;" turned
            // into "&".
            assertEquals("Band, The - Song & Dance", info.getCurrentSong());

            // a server without a status page, and one that is gone, give the stream's address
            String other = Host.base(server).replace("127.0.0.1", "localhost") + "/x";
            server.removeContext("/");
            // A length of -1 sends the 404 with no body.
            server.createContext("/", ex -> { ex.sendResponseHeaders(404, -1); ex.close(); });
            assertEquals(other, finish(new StreamInfoTask(streamListener).execute(other)));
        } finally {
            server.stop(0);
        }
        // Once the server has stopped, nothing listens on its port, so the connection fails and
        // onError again gets the address.
        String gone = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        assertEquals(gone, finish(new StreamInfoTask(streamListener).execute(gone)));
    }

    @Test
    public void assetAndFileTasksReadTheTags() throws Exception {
        File file = File.createTempFile("tone", ".mp3");
        // The shadow answers by data source, so the tags are keyed by the same path the task
        // reads.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getPath()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getPath()),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        TrackMetadata tags = (TrackMetadata) finish(new FileInfoTask(fileListener).execute(file.getPath()));
        assertEquals("Artist", tags.artist);
        assertEquals("1999", tags.year);
        // A tag that was never registered comes back as null.
        assertNull(tags.album);

        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(
                DataSource.toDataSource(afd.getFileDescriptor(), 0, 0),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        tags = (TrackMetadata) finish(new AssetInfoTask(fileListener).execute(afd));
        assertEquals("Album", tags.album);

        // The exception registered for this path is what the task hands to onError, so heard gets
        // an IllegalArgumentException.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/no/such.mp3"),
                new IllegalArgumentException("no such file"));
        assertEquals(IllegalArgumentException.class,
                finish(new FileInfoTask(fileListener).execute("/no/such.mp3")).getClass());
    }
}
