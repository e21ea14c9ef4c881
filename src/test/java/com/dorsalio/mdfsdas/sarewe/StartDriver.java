/*
 * Prepares the machine's part before any screen exists: marks external storage mounted, serves the
 * screen's loopback tracks and sets the server property, then makes a Host with AudioService and
 * AudioCacheService bound, so the screen's bindService calls get those services' binders. The
 * activity is then built through setup, its started services are pumped and the loopers idled,
 * after which its visible texts are printed depth first and its decor view is drawn into a PNG.
 * serveTracks reads the screen's track arrays by name, serves each loopback uri as a short silent
 * WAV, or the feed for an rss track, and adds a status page when a stream is listed.
 */
package com.dorsalio.mdfsdas.sarewe;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: runs the launcher, or the screen named by -Dscreen, in Robolectric, prints the text
 * it shows and writes a screenshot to target/SCREEN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartDriver {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Dashboard");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Must come before the activity, so the uris it plays already resolve.
        HttpServer server = serveTracks(RuntimeEnvironment.getApplication(), screen);
        // Made before the activity is built, since its binders must be registered before the first
        // bindService.
        Host host = new Host(bound());
        Class<? extends Activity> cls =
                Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls).setup().get();
        host.pump();
        // pump ends once no started intent is left; this extra idle runs the loopers once more
        // over what that last work queued.
        Host.idle();
        System.out.println("== " + screen + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView());
        System.out.println("screenshot: " + screenshot(activity, new File("target", screen + ".png")));
        server.stop(0);
    }

    @SuppressWarnings("unchecked")
    static Class<? extends android.app.Service>[] bound() {
        // A raw array, since Java cannot create an array of a generic type.
        return new Class[] {AudioService.class, AudioCacheService.class};
    }

    /**
     * Serves the loopback tracks the screen's arrays name (SCREEN_track_files/_types) and points
     * the server property at them: a feed of two episodes, a stream with its status page /7.html,
     * and files, all as a short silent tone.
     */
    static HttpServer serveTracks(Context context, String screen) throws IOException {
        Map<String, byte[]> files = new HashMap<>();
        HttpServer server = Host.serve(files);
        String base = Host.base(server);
        // Set even when the screen lists no tracks.
        System.setProperty(Playlist.SERVER_PROPERTY, base);
        Resources res = context.getResources();
        int filesId = res.getIdentifier(screen + "_track_files", "array", context.getPackageName());
        int typesId = res.getIdentifier(screen + "_track_types", "array", context.getPackageName());
        // getIdentifier answers 0 when no such array exists; the server then runs with nothing to
        // serve.
        if (filesId == 0 || typesId == 0) {
            return server;
        }
        String[] uris = res.getStringArray(filesId);
        String[] types = res.getStringArray(typesId);
        byte[] tone = silence();
        for (int i = 0; i < uris.length; i++) {
            // Only uris under Playlist.STAND_IN_SERVER and a slash are served, at the rest of the
            // uri: STAND_IN_SERVER + "/live" is served at "/live".
            if (uris[i].startsWith(Playlist.STAND_IN_SERVER + "/")) {
                String path = uris[i].substring(Playlist.STAND_IN_SERVER.length());
                // An rss track gets the feed built on this server's base, so its episode links
                // come back here; every other track gets the silent tone.
                files.put(path, "rss".equals(types[i]) ? PlaylistManagerTest.feed(base) : tone);
                if ("stream".equals(types[i])) {
                    // A stream also gets its status page, in the comma line format StreamInfoTask
                    // reads.
                    files.put("/7.html", "<html><body>3,1,9,100,2,128,Tone - Live</body></html>"
                            .getBytes(StandardCharsets.ISO_8859_1));
                }
            }
        }
        // The feed's episodes are served whether or not the screen lists a feed.
        files.put("/ep1.wav", tone);
        files.put("/ep2.wav", tone);
        return server;
    }

    /** A tenth of a second of 8 kHz 8-bit mono silence as a WAV file. */
    static byte[] silence() {
        // 44 header bytes plus 800 data bytes: 8000 samples a second for 0.1 s at one byte each.
        java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + 800).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file size less 8 (36 + 800); then a 16-byte fmt chunk: PCM format
        // 1, one channel, 8000 Hz, a byte rate of 8000, block align 1, 8 bits.
        wav.put("RIFF".getBytes()).putInt(36 + 800).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(800);
        while (wav.hasRemaining()) {
            // Unsigned 8-bit PCM has its middle at 128, so every sample is silence.
            wav.put((byte) 128);
        }
        return wav.array();
    }

    static void print(View view) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }

    static File screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Takes the size the decor view got during setup; createBitmap rejects a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
