package com.dorsalio.mdfsdas.sarewe;

/** Hears the result of an AssetInfoTask or FileInfoTask, on the UI thread. */
public interface TrackInfoListener {

    /**
     * Any tag the file lacks is null in metadata.
     */
    void onTrackInfo(TrackMetadata metadata);

    /** The file could not be opened or read. */
    void onError(Exception ex);
}
