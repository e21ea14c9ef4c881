package com.dorsalio.mdfsdas.sarewe;

/** What the audio screens ask of the audio cache about single items, keyed by track URI. */
public interface AudioCacheApi {

    /**
     * Told the file and its new status whenever an item's status changes.
     */
    interface StatusListener {
        void onStatusChanged(String file, CacheItem.Status status);
    }

    CacheItem getCacheItem(String fromUri);

    boolean isCached(String fromUri);

    boolean isInCache(String fromUri);

    String getItemPath(String fromUri);

    void setItemState(String fromUri, CacheItem.Status state);

    void setItemProgress(String fromUri, int progress);

    /**
     * Sets whether the item's file has been downloaded.
     */
    void setItemFlag(String fromUri, boolean downloaded);
}
