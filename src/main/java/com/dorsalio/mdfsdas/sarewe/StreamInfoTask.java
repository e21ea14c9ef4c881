/*
 * Fetches a stream server's status page in load, and parse turns its single line into a TrackInfo2
 * of six numbers and the song. onLoaded or onFailed then hand the outcome to the listener. load
 * records the stream URL before any network call, so that onFailed can name the stream.
 */
package com.dorsalio.mdfsdas.sarewe;

import android.text.Html;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a stream server's status page /7.html. Its body holds one line,
 * "listeners,status,peak,max,unique,bitrate,song", where only the song may hold commas.
 */
public class StreamInfoTask extends AsyncLoadTask<String, TrackInfo2> {

    /** Hears the result on the UI thread. */
    public interface Listener {
        void onTrackInfo(TrackInfo2 info);

        /** The status page of the stream at url could not be read. */
        void onError(String url);
    }

    private final Listener listener;
    /**
     * Set at the start of load so onFailed can report which stream failed.
     */
    private String url;

    public StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo2 load(String streamUrl) throws Exception {
        url = streamUrl;
        // "/7.html" is an absolute path, so it replaces the stream URL's path and keeps its
        // scheme, host and port.
        HttpURLConnection connection =
                (HttpURLConnection) new URL(new URL(streamUrl), "/7.html").openConnection();
        // Shoutcast servers answer a player, not a browser, with the stream itself.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        // Connect and read each time out after 10 seconds.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            // Any status other than 200 throws before the body is read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            // ISO-8859-1 maps every byte to one char, so any body decodes.
            return parse(body.toString("ISO-8859-1"));
        } finally {
            connection.disconnect();
        }
    }

    static TrackInfo2 parse(String page) throws IOException {
        String lower = page.toLowerCase(Locale.ROOT);
        // The tags are found case-insensitively in a lowercased copy, and those positions cut the
        // original page.
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start) {
            throw new IOException("No status line");
        }
        // Limit 7 keeps commas in the song: "12,1,40,100,9,128,A, B" splits into six numbers and
        // "A, B".
        String[] fields = page.substring(start + "<body>".length(), end).trim().split(",", 7);
        if (fields.length < 7) {
            throw new IOException("Short status line");
        }
        try {
            // Html.fromHtml turns entities in the song, such as &amp;, into plain text.
            return new TrackInfo2(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()),
                    Html.fromHtml(fields[6]).toString());
        } catch (NumberFormatException e) {
            // A field that is not a number becomes an IOException like the other parse failures.
            throw new IOException("Bad status line", e);
        }
    }

    @Override
    protected void onLoaded(TrackInfo2 info) {
        listener.onTrackInfo(info);
    }

    @Override
    protected void onFailed(Exception failure) {
        listener.onError(url);
    }
}
