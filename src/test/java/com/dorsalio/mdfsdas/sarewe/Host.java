package com.dorsalio.mdfsdas.sarewe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the system's part for tests and the start driver: delivers started intents to their
 * services, answers bindService with the service's own binder, runs the loopers, gives the media
 * player's decoder an answer for any source, and serves files from this machine.
 */
public final class Host {

    /**
     * The application whose shadow receives every start and bind below.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, kept for the whole test so that state carries over between
     * pumps.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Classes whose bare intents are taken as binds, not starts.
     */
    private final java.util.Set<Class<?>> bound = new java.util.HashSet<>();
    /**
     * Shared across all services and incremented before use, so start ids run 1, 2, 3 and so on.
     */
    private int startId;

    /** Creates the given services now, so that a later bindService gets their binders. */
    @SafeVarargs
    public Host(Class<? extends Service>... bound) {
        // Every source reports a duration of 30,000 ms and no preparation delay, so any URL or
        // asset "plays".
        ShadowMediaPlayer.setMediaInfoProvider(Host::mediaInfo);
        for (Class<? extends Service> cls : bound) {
            this.bound.add(cls);
            Intent intent = new Intent(app, cls);
            IBinder binder = service(cls).onBind(intent);
            // The screens bind the player with its START intent, or with PLAY when not yet bound.
            for (String action : new String[] {null, AudioService.ACTION_START, AudioService.ACTION_PLAY}) {
                // Registered once per action, because a bind whose intent carries an action not
                // listed here gets no binder from these entries.
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                        new Intent(action, null, app, cls), new ComponentName(app, cls), binder);
            }
        }
    }

    static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        return new ShadowMediaPlayer.MediaInfo(30_000, 0);
    }

    /** The one instance of a service, created on first use as the system would. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        // Created on first use, then the same instance is returned on every later call.
        return (T) services.computeIfAbsent(cls, c -> Robolectric.buildService(cls).create().get());
    }

    /** Delivers every started intent and runs the loopers until nothing is left to do. */
    public void pump() {
        // Capped at 100 rounds so that a service that keeps restarting itself cannot hang the
        // test; intents still queued after that are left undelivered.
        for (int round = 0; round < 100; round++) {
            // Idling comes first so that intents started by work in the loopers are picked up in
            // the same round.
            idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            start(intent);
        }
    }

    /** Delivers the started intents without running the loopers, as the system does while workers are busy. */
    public void deliver() {
        // Unlike pump there is no cap, and queued messages stay queued until idle runs.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            start(intent);
        }
    }

    /**
     * Robolectric also lists each bindService intent as started; a bare intent (no action, no
     * extras) to a bound service is taken as that bind, which never reaches onStartCommand.
     */
    private void start(Intent intent) {
        try {
            Class<? extends Service> cls =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // An explicit start with no action and no extras to a bound service is dropped in the
            // same way.
            if (bound.contains(cls) && intent.getAction() == null && intent.getExtras() == null) {
                return;
            }
            service(cls).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            // The component names a class that is not on the test classpath.
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper and every worker looper (an IntentService's among them) until idle. */
    public static void idle() {
        // Five passes, because idling one looper can post to another that was already passed; a
        // chain longer than five hops stays pending.
        for (int i = 0; i < 5; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // A looper whose thread has ended cannot be idled, so it is skipped.
                if (looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        }
    }

    /** Records each local broadcast of the given actions, sent with category DEFAULT as the app does. */
    public List<Intent> listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Without this category, the broadcasts that carry DEFAULT would not match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        List<Intent> heard = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The returned list fills in as broadcasts arrive. The receiver is never
                // unregistered.
                heard.add(intent);
            }
        }, filter);
        return heard;
    }

    /** Serves the given paths on loopback; the answer is the server's base address. */
    public static HttpServer serve(Map<String, byte[]> files) throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // A length of -1 sends no body, which is what the 404 for an unknown path needs.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static String base(HttpServer server) {
        // There is no trailing slash, so the paths appended to this start with "/".
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
