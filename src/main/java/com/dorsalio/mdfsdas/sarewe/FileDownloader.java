/*
 * Downloads run one at a time on the IntentService worker. Cancels are recorded in onStartCommand
 * as soon as they arrive, so they also reach a request already running or still queued. Each reply
 * is a local broadcast whose action is the broadcast prefix plus a status name. Bytes go to
 * TO_PATH plus ".part", which is renamed to TO_PATH only after a complete, uncancelled read.
 */
package com.dorsalio.mdfsdas.sarewe;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request after another, reporting DOWNLOADING, PROGRESS and
 * then DOWNLOADED, CANCELLED or ERROR by local broadcast. Each reply carries the request's extras.
 * The file is written under a temporary name and renamed when complete.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.dorsalio.mdfsdas.sarewe.extra.";
    private static final String BROADCAST = "com.dorsalio.mdfsdas.sarewe.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.dorsalio.mdfsdas.sarewe.FileDownloader.action.CANCEL";

    /** Per URI, the time of its latest cancel request: downloads asked for until then stop. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /** A cancel is noted here at once, so it reaches a download running or queued on the worker. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while the worker may be reading the map mid-download, which
        // is why the map is concurrent. A cancel without a TIMESTAMP uses the current time, so it
        // stops every request for that URI stamped up to now.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // A request counts as cancelled when it is stamped at or before the latest cancel for its
        // URI. With a cancel at 1000, requests stamped 900 or 1000 stop and one stamped 1100 runs.
        // A request without a TIMESTAMP counts as 0, so any earlier cancel for its URI stops it.
        return cancelTime != null && timestamp <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The cancel intent was already acted on in onStartCommand; here it is only taken off the
        // queue.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (isCancelled(fromUri, timestamp)) {
            send(reply(intent, "CANCELLED"));
            return;
        }
        send(reply(intent, "DOWNLOADING"));
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type);
            }
            // This is -1 when the server sends no length.
            long total = connection.getContentLength();
            long done = 0;
            int lastPercent = -1;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                // The loop also ends on a cancel after the current chunk, leaving a partial file
                // that is deleted below.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(fromUri, timestamp); ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Progress is broadcast only when the whole percent changes, so a
                    // 1,000,000-byte file sends at most about 101 updates. With an unknown length,
                    // percent stays -1, which equals the starting value, so nothing is sent until
                    // the closing update below.
                    int percent = total > 0 ? (int) (done * 100 / total) : -1;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        send(progress(intent, done, total));
                    }
                }
            }
            if (isCancelled(fromUri, timestamp)) {
                part.delete();
                send(reply(intent, "CANCELLED"));
                return;
            }
            if (total <= 0) {
                // When the length was unknown, one closing update reports the byte count as the
                // total.
                send(progress(intent, done, done));
            }
            if (!part.renameTo(new File(toPath))) {
                throw new IOException("Unable to write " + toPath);
            }
            send(reply(intent, "DOWNLOADED"));
        } catch (IOException e) {
            part.delete();
            // Some IOExceptions carry a null message, and toString still names the exception
            // class.
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
            send(reply(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent progress(Intent request, long done, long total) {
        return reply(request, "PROGRESS")
                .putExtra(EXTRA + "PROGRESS_BYTES", done)
                .putExtra(EXTRA + "TOTAL_BYTES", total);
    }

    private Intent reply(Intent request, String what) {
        Intent reply = new Intent(BROADCAST + what);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra sends FROM_URI, TO_PATH and TIMESTAMP back with each reply,
        // so listeners can tell which download a reply concerns.
        reply.putExtras(request);
        return reply;
    }

    private void send(Intent reply) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
