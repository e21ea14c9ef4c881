package com.dorsalio.mdfsdas.sarewe;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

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
        // The audio screens' feeds and streams on this machine's loopback server.
        java.util.Map<String, byte[]> files = new java.util.HashMap<>();
        com.sun.net.httpserver.HttpServer server = Host.serve(files);
        String base = Host.base(server);
        files.put("/" + screen + "/feed.xml", ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
                + "<title>Tone cast</title><item><title>Episode 1</title><description>The first episode"
                + "</description><enclosure url=\"" + base + "/ep1.wav\"/></item></channel></rss>").getBytes("UTF-8"));
        System.setProperty(Playlist.SERVER_PROPERTY, base);
        Host host = new Host(bound());
        Class<? extends Activity> cls =
                Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls).setup().get();
        host.pump();
        Host.idle();
        System.out.println("== " + screen + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView());
        System.out.println("screenshot: " + screenshot(activity, new File("target", screen + ".png")));
        server.stop(0);
    }

    @SuppressWarnings("unchecked")
    static Class<? extends android.app.Service>[] bound() {
        return new Class[] {AudioService.class, AudioCacheService.class};
    }

    static void print(View view) {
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
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
