package com.dorsalio.mdfsdas.sarewe;

import java.io.Serializable;

/** One track's entry in the audio cache: its file name in the cache folder and its status. */
public class CacheItem implements Serializable {

    /**
     * A fixed id keeps stored entries readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /** Download states set by AudioCacheService and play states set by the audio screens. */
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        STOPPED, STREAMING, PLAYING, PAUSED
    }

    public boolean downloaded;
    public String fileName = "";
    public Status state = Status.NONE;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * A field-by-field copy: changing it leaves the entry it came from as is.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.downloaded = downloaded;
        item.fileName = fileName;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
