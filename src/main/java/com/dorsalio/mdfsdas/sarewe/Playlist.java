/*
 * Keeps a list of AudioItem rows, a separate play order of row indices and a current row, and
 * steps through them under the shuffle and repeat modes; step reads the order array only in
 * SHUFFLE, otherwise it walks rows by index. PlaylistExpander builds a playlist from resource
 * arrays, fetching each RSS feed over HTTP and adding its episodes, and build copies its fields
 * into the new playlist and shuffles when asked. PlaylistLoader saves and restores the
 * toJson/fromJson form in the app's files, tracking a phase and polling a cancel flag between
 * buffer reads. One Random, created lazily under the class lock, feeds every shuffle.
 */
package com.dorsalio.mdfsdas.sarewe;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's track list, the current track and the modes that decide what plays next. The rows
 * keep their order; shuffling makes a separate play order.
 */
public class Playlist {

    /**
     * SHUFFLE makes step read the play order array; SEQUENTIAL walks rows by index and leaves an
     * earlier shuffled order stored but unused.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK holds a track only when it ends on its own (TRACK_ENDED); ALL_TRACKS wraps at both
     * ends for either reason.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the playlist moves on: the user asked, or the current track ended. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** Where a playlist comes from. */
    public enum Source { AUTOMATIC }

    /**
     * The track arrays name this machine's server as STAND_IN_SERVER; the system property
     * SERVER_PROPERTY, when set, names the server that tests and runs really serve from.
     */
    public static final String STAND_IN_SERVER = "http://127.0.0.1:8765";
    public static final String SERVER_PROPERTY = "com.dorsalio.mdfsdas.sarewe.server";

    /**
     * Null until ensureInitialized creates it, then shared by all playlists.
     */
    private static Random random;

    /** The playlist's key, "folder/name". */
    public String id;
    public String name;
    public String description;
    public String link;
    public String author;
    public String imageUrl;
    public String assetFolder;
    public String ownerClassName;
    public Source source = Source.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * Rows in the order given, never reordered by shuffle; the list passed to the constructor is
     * kept as is, not copied.
     */
    private final List<AudioItem> items;
    /**
     * order[p] is the row played at position p; after construction or shuffle it holds each row
     * exactly once and has the same length as items.
     */
    private int[] order;
    /**
     * -1 means no current track; setCurrentIndex keeps it either -1 or a valid row.
     */
    private int currentIndex = -1;

    /**
     * Starts with the identity order (3 rows give [0,1,2]), so switching to SHUFFLE before any
     * shuffle still plays rows in sequence.
     */
    Playlist(List<AudioItem> items) {
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /** Makes the shared random source that shuffle uses. */
    public static void ensureInitialized() {
        // Locking the class lets racing callers create only one Random.
        synchronized (Playlist.class) {
            if (random == null) {
                random = new Random();
            }
        }
    }

    /** True when the arrays name a podcast feed, which expanding turns into its episodes. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // Walks only as far as the shorter array; a feed entry with an empty file name does not
        // count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.parse(types[i]) == AudioItem.Type.RSS && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range value, such as 5 in a 3-row list, stores -1 rather than keeping the old
        // index.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        // The -1 check keeps isCurrent(-1) false even when nothing is current.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares with AudioItem.matches; the first hit wins, so duplicate rows give the
            // lowest index.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same logical playlist (the same key), whatever its tracks now are. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists without an id are never the same, so isEqualTo then holds only for the
        // very same object.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same playlist with the same tracks in the same rows. */
    public boolean isEqualTo(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other)) {
            return false;
        }
        Playlist that = (Playlist) other;
        if (that.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            // Compares rows, not play order; hasSameOrder covers the order.
            if (!items.get(i).matches(that.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same play order. */
    public boolean hasSameOrder(Playlist other) {
        return other != null && java.util.Arrays.equals(order, other.order);
    }

    /** Makes a new random play order that starts with the current track. */
    public void shuffle() {
        ensureInitialized();
        // Every row but the current one is shuffled, then the current row goes first: with 4 rows
        // and current 2, rest [0,1,3] might become [3,0,1], giving order [2,3,0,1]. With no
        // current track all rows are shuffled.
        List<Integer> rest = new ArrayList<>();
        for (int i = 0; i < order.length; i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest, random);
        int filled = 0;
        // rest already leaves the current row out, so filled reaches order.length whether or not a
        // current row is put first.
        if (isValidIndex(currentIndex)) {
            order[filled++] = currentIndex;
        }
        for (int i : rest) {
            order[filled++] = i;
        }
    }

    /** Steps to the track before the current one in play order; false when there is none. */
    public boolean previous() {
        return step(-1, AdvanceReason.MANUAL);
    }

    /**
     * Steps to the track that follows the current one in play order; false when none follows. A
     * track that ends under ONE_TRACK follows itself; ALL_TRACKS wraps around the ends.
     */
    public boolean advance(AdvanceReason reason) {
        return step(1, reason);
    }

    private boolean step(int direction, AdvanceReason reason) {
        // An empty list never moves, whatever the modes.
        if (items.isEmpty()) {
            return false;
        }
        // A track that ended under ONE_TRACK plays again: currentIndex stays and true is returned.
        // A manual step moves on even in ONE_TRACK.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        // Finds where the current row sits in play order (in SEQUENTIAL, the row itself); it stays
        // -1 when nothing is current, and then either direction starts at position 0.
        int position = -1;
        for (int i = 0; i < order.length; i++) {
            if (playOrder(i) == currentIndex) {
                position = i;
            }
        }
        // Example: 3 rows, sequential, current 2, advance: position 2 gives next 3, past the end,
        // so ALL_TRACKS wraps to 0 while other modes return false and leave currentIndex at 2;
        // previous from position 0 gives -1 and wraps to position 2.
        int next = position == -1 ? 0 : position + direction;
        if (next < 0 || next >= order.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = next < 0 ? order.length - 1 : 0;
        }
        currentIndex = playOrder(next);
        return true;
    }

    private int playOrder(int position) {
        // Maps a play position to a row; in SEQUENTIAL the position is the row.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /** An array's URL on STAND_IN_SERVER, moved to the server SERVER_PROPERTY names. */
    static String resolveUrl(String url) {
        // Without the property every URL is returned unchanged.
        String server = System.getProperty(SERVER_PROPERTY);
        if (server != null && url.startsWith(STAND_IN_SERVER + "/")) {
            return server + url.substring(STAND_IN_SERVER.length());
        }
        return url;
    }

    /**
     * Rows and play order are written separately so a shuffled order survives a save; playerState
     * is not written.
     */
    JSONObject toJson() throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(item.toJson());
        }
        JSONArray play = new JSONArray();
        for (int i : order) {
            play.put(i);
        }
        return new JSONObject().put("id", id).put("name", name).put("description", description)
                .put("link", link).put("author", author).put("imageUrl", imageUrl)
                .put("assetFolder", assetFolder).put("ownerClassName", ownerClassName)
                .put("source", source.name()).put("shuffleMode", shuffleMode.name())
                .put("repeatMode", repeatMode.name()).put("currentIndex", currentIndex)
                .put("order", play).put("tracks", tracks);
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        JSONArray tracks = json.getJSONArray("tracks");
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++) {
            items.add(AudioItem.fromJson(tracks.getJSONObject(i)));
        }
        Playlist playlist = new Playlist(items);
        JSONArray play = json.getJSONArray("order");
        // Rows and order must stay the same length, since step walks order positions and maps them
        // to rows.
        if (play.length() != items.size()) {
            throw new JSONException("play order and tracks differ");
        }
        for (int i = 0; i < play.length(); i++) {
            playlist.order[i] = play.getInt(i);
        }
        // id is required (getString throws when it is absent); the text fields fall back to null.
        playlist.id = json.getString("id");
        playlist.name = json.optString("name", null);
        playlist.description = json.optString("description", null);
        playlist.link = json.optString("link", null);
        playlist.author = json.optString("author", null);
        playlist.imageUrl = json.optString("imageUrl", null);
        playlist.assetFolder = json.optString("assetFolder", null);
        playlist.ownerClassName = json.optString("ownerClassName", null);
        // An unknown enum name throws IllegalArgumentException, which PlaylistLoader.load counts
        // as a failed file.
        playlist.source = Source.valueOf(json.getString("source"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        // Goes through setCurrentIndex, so a stored index outside the rows becomes -1.
        playlist.setCurrentIndex(json.getInt("currentIndex"));
        return playlist;
    }

    /** Reads and writes a playlist's JSON file in the app's files; either can be cancelled. */
    public static class PlaylistLoader {

        /**
         * Callers set state to CANCELLED; load and save poll it.
         */
        public enum CancelState { NONE, CANCELLED }

        /**
         * phase moves from PENDING to RUNNING to DONE and is set to DONE in a finally block, so it
         * ends DONE even when an exception escapes.
         */
        private static final int PENDING = 0, RUNNING = 1, DONE = 2;

        public volatile CancelState state = CancelState.NONE;
        /** When the file read was last written (ms since the epoch). */
        public long timestamp;

        /**
         * Only save reads it, so saving needs a loader built with a playlist.
         */
        private final Playlist playlist;
        private volatile int phase = PENDING;
        /**
         * Set only when the JSON cannot be turned into a playlist; a missing file throws instead.
         */
        private boolean failed;
        private Playlist loaded;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return phase == PENDING;
        }

        public boolean isRunning() {
            return phase == RUNNING;
        }

        public boolean isCancelled() {
            return state == CancelState.CANCELLED;
        }

        /** The file was read but holds no playlist. */
        public boolean isFailed() {
            return failed;
        }

        public void load(Context context, String filename) throws IOException {
            phase = RUNNING;
            try {
                File file = context.getFileStreamPath(filename);
                // A missing path or a directory throws FileNotFoundException to the caller and
                // leaves failed untouched.
                if (!file.isFile()) {
                    throw new FileNotFoundException(file.getPath());
                }
                // Taken from the file's modification time before reading.
                timestamp = file.lastModified();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = context.openFileInput(filename)) {
                    byte[] buffer = new byte[8192];
                    // Cancel is checked before each 8 KB read, so it stops the read within one
                    // buffer; read returns -1 at end of stream, which ends the loop.
                    for (int n; !isCancelled() && (n = in.read(buffer)) > 0; ) {
                        bytes.write(buffer, 0, n);
                    }
                }
                // A cancelled load leaves loaded and failed as an earlier load set them.
                if (isCancelled()) {
                    return;
                }
                try {
                    // Decoded as UTF-8, the charset save writes.
                    loaded = Playlist.fromJson(new JSONObject(bytes.toString("UTF-8")));
                } catch (JSONException | IllegalArgumentException e) {
                    loaded = null;
                    failed = true;
                }
            } finally {
                phase = DONE;
            }
        }

        /** The playlist of the file last loaded; null if none was. */
        public Playlist getPlaylist(Context context) {
            // context is not used.
            return loaded;
        }

        /** Writes the playlist whole or not at all (through a temporary file). */
        public void save(Context context, String filename) throws IOException {
            phase = RUNNING;
            File file = context.getFileStreamPath(filename);
            // The JSON goes to the name plus ".part" first and renameTo then moves it over the
            // real file, so a failed write or cancel leaves the old file in place.
            File part = new File(file.getPath() + ".part");
            try {
                byte[] bytes = playlist.toJson().toString().getBytes(StandardCharsets.UTF_8);
                try (FileOutputStream out = new FileOutputStream(part)) {
                    out.write(bytes);
                }
                // Cancel is checked only after writing; a cancel or a failed rename throws and the
                // old file stays.
                if (isCancelled() || !part.renameTo(file)) {
                    throw new IOException("not saved: " + filename);
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                // Removes a leftover .part after a failure; after a successful rename it is
                // already gone.
                part.delete();
                phase = DONE;
            }
        }
    }

    /**
     * Builds a playlist from the four track arrays (files, titles, descriptions, types). A feed
     * entry (type "rss") is fetched and replaced by its episodes. The screens set the fields and
     * call fromResources; the playlist managers call expand with the arrays.
     */
    public static class PlaylistExpander {

        /**
         * Same phase scheme as PlaylistLoader.
         */
        private static final int PENDING = 0, RUNNING = 1, DONE = 2;

        public String key;
        public String name;
        public String description;
        public String link;
        public String author;
        public String imageUrl;
        public String ownerClassName;
        public Source source = Source.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Tracks gathered across expand calls; build copies them.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so a cancel from another thread is seen by the read loops.
         */
        private volatile boolean cancelled;
        private volatile int phase = PENDING;
        /**
         * Set by readFeed on any network or parse error; it stops expand and makes build return
         * null.
         */
        private boolean failed;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.key = id;
            this.name = name;
        }

        /**
         * The arrays are handed to expand in the order files, titles, descriptions, types.
         */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /** Adds the tracks the arrays list, a feed's episodes in place of the feed. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            phase = RUNNING;
            try {
                // Stops at the first failure or cancel; types must be at least as long as files,
                // while titles and descriptions may be shorter, since entry gives null past their
                // end.
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    AudioItem.Type type = AudioItem.Type.parse(types[i]);
                    // Every file passes through resolveUrl, feed or not.
                    String uri = resolveUrl(files[i]);
                    if (type == AudioItem.Type.RSS) {
                        readFeed(uri);
                    } else {
                        // A non-feed entry becomes one track with that row's title and
                        // description.
                        items.add(new AudioItem(type, uri, entry(titles, i), entry(descriptions, i)));
                    }
                }
            } finally {
                phase = DONE;
            }
            return this;
        }

        private static String entry(String[] array, int i) {
            return i < array.length ? array[i] : null;
        }

        private void readFeed(String url) {
            try {
                // Connect and read each time out after 15 seconds.
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    // Cancel stops between buffers, and a cancelled read skips parsing, so that
                    // feed adds no episodes.
                    for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    connection.disconnect();
                }
                if (!cancelled) {
                    // Decoded as UTF-8 whatever encoding the feed declares.
                    parseFeed(bytes.toString("UTF-8"));
                }
            } catch (IOException | XmlPullParserException e) {
                // An error in any one feed marks the whole expansion failed rather than skipping
                // that feed.
                failed = true;
            }
        }

        /** RSS 2.0: the channel's title, description, link, author and image; items with enclosures. */
        private void parseFeed(String xml) throws XmlPullParserException, IOException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            String channelTitle = null, channelDescription = null, channelLink = null;
            String channelAuthor = null, channelImage = null;
            String title = null, text = null, enclosure = null, itemAuthor = null;
            boolean inItem = false, inImage = false, isRss = false;
            // One pass over the events with flags: inItem sends title, description and author to
            // the current episode instead of the channel, and inImage lets only url through, as
            // the channel image.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                    event = parser.next()) {
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("rss".equals(tag)) {
                        isRss = true;
                    } else if ("item".equals(tag)) {
                        inItem = true;
                        // Clears the previous item's values so an episode missing a field does not
                        // inherit it.
                        title = text = enclosure = itemAuthor = null;
                    } else if ("image".equals(tag)) {
                        inImage = true;
                    } else if ("enclosure".equals(tag) && inItem) {
                        // Only an enclosure inside an item counts; its url attribute becomes the
                        // episode's address.
                        enclosure = parser.getAttributeValue(null, "url");
                    } else if (inImage ? "url".equals(tag) : TEXT_TAGS.contains(tag)) {
                        String value = textOf(parser);
                        if (inImage) {
                            channelImage = value;
                        } else if ("title".equals(tag)) {
                            if (inItem) title = value; else channelTitle = value;
                        } else if ("description".equals(tag)) {
                            if (inItem) text = value; else channelDescription = value;
                        } else if ("link".equals(tag) && !inItem) {
                            channelLink = value;
                        } else if ("author".equals(tag)) {
                            if (inItem) itemAuthor = value; else channelAuthor = value;
                        }
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(tag)) {
                        inItem = false;
                        // Items without an enclosure are dropped; an episode's artist is the item
                        // author or else the channel author, and its album is the channel title
                        // read so far.
                        if (enclosure != null) {
                            AudioItem episode = new AudioItem(AudioItem.Type.URL, enclosure, title, text);
                            episode.artist = itemAuthor != null ? itemAuthor : channelAuthor;
                            episode.album = channelTitle;
                            items.add(episode);
                        }
                    } else if ("image".equals(tag)) {
                        inImage = false;
                    }
                }
            }
            // A document with no rss element anywhere fails the feed even though it parsed.
            if (!isRss) {
                throw new XmlPullParserException("not an RSS feed");
            }
            // Channel values fill only fields still null, so values set before expanding win, and
            // the first feed read wins over later ones.
            if (name == null) name = channelTitle;
            if (description == null) description = channelDescription;
            if (link == null) link = channelLink;
            if (author == null) author = channelAuthor;
            if (imageUrl == null) imageUrl = channelImage;
        }

        private static final List<String> TEXT_TAGS =
                java.util.Arrays.asList("title", "description", "link", "author");

        private static String textOf(XmlPullParser parser) throws XmlPullParserException, IOException {
            // Consumes one event; for an empty element that is its END_TAG, which the main loop
            // never needed since it acts only on item and image end tags.
            return parser.next() == XmlPullParser.TEXT ? parser.getText().trim() : null;
        }

        /** The playlist; null when a feed could not be read or the work was cancelled. */
        public Playlist build() {
            if (failed || cancelled) {
                return null;
            }
            // Copies items so later expand calls do not change the built playlist.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = key;
            playlist.name = name;
            playlist.description = description;
            playlist.link = link;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.ownerClassName = ownerClassName;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // assetFolder is the key before its first slash, and only when the slash is not first:
            // "music/favs" gives "music", while "favs" or "/favs" give none.
            if (key != null && key.indexOf('/') > 0) {
                playlist.assetFolder = key.substring(0, key.indexOf('/'));
            }
            // currentIndex is still -1 here, so every row is shuffled.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            // expand and readFeed check it between entries and buffers; build then returns null.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return phase == PENDING;
        }

        public boolean isRunning() {
            return phase == RUNNING;
        }
    }
}
