package com.dorsalio.mdfsdas.sarewe;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, keyed by track URI. It is saved to its file with Java
 * serialization and read back the same way; the listeners are not saved.
 */
public class AudioCacheMap implements Serializable {

    /**
     * Fixed so files written earlier still read back while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public interface MapListener {
        void onFileDeleted(String path, String error, boolean deleted);
    }

    /**
     * One shared instance with no map listener; anything set on it is seen by every user of EMPTY.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Transient: after read both listeners are null and must be set again.
     */
    transient AudioCacheApi.StatusListener statusListener;
    transient MapListener mapListener;
    /**
     * ConcurrentHashMap rejects null keys, so every URI passed to this map must be non-null.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    /** Reads a map saved by write. */
    static AudioCacheMap read(File file) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (AudioCacheMap) in.readObject();
        }
    }

    /** Writes to a temporary file first, so a failed write leaves the old file whole. */
    void write(File file) throws IOException {
        // The temporary file sits beside the target, so the rename stays within one folder.
        File tmp = new File(file.getPath() + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
            out.writeObject(this);
        }
        // renameTo reports failure by returning false; the temporary file is then removed and the
        // old file kept.
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /** Takes in the other map's entries; an entry of the other map replaces one of this map. */
    public void merge(AudioCacheMap other) {
        // For a URI in both maps, the other map's item object itself is taken in.
        items.putAll(other.items);
    }

    /**
     * Creates and stores an empty entry on first use, so every setter adds the URI to the map.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /** A copy of the entry, or an empty item when the URI has none. */
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        // Reading never adds an entry; only the setters do.
        return item != null && item.downloaded;
    }

    public void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    public CacheItem.Status getStatus(String uri) {
        CacheItem item = items.get(uri);
        // A URI without an entry reads as NONE and is not added.
        return item != null ? item.state : CacheItem.Status.NONE;
    }

    /** Tells the status listener when the status changes. */
    public void setStatus(String uri, CacheItem.Status status) {
        CacheItem item = item(uri);
        // An unchanged status is not reported again.
        if (item.state != status) {
            item.state = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    }

    public void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public void setFileName(String uri, String fileName) {
        item(uri).fileName = fileName;
    }

    /** The full path of the entry's file, or "" when it has no file name yet. */
    public String getPath(String uri) {
        CacheItem item = items.get(uri);
        // An entry without a file name yields "" rather than the bare folder path.
        if (item == null || item.fileName.length() == 0) {
            return "";
        }
        return new File(getDirectory(), item.fileName).getPath();
    }

    /** The folder of the downloaded files, on external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getPath();
    }

    /** A name unique to the URI that keeps its last path segment readable. */
    public String createFileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // Anything but letters, digits, dot, underscore and hyphen becomes "_"; a URI with no last
        // segment gives an empty name part.
        name = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        // The hash tells apart URIs with the same last segment: hash 0x1a2b and "ep 1.mp3" give
        // "00001a2b_ep_1.mp3"; a negative hash prints as its 8 two's-complement digits, -1 as
        // "ffffffff".
        return String.format(Locale.US, "%08x_%s", uri.hashCode(), name);
    }
}
