/*
 * Reads a track's tags with MediaMetadataRetriever in AsyncLoadTask's load step. It then passes
 * the TrackMetadata to the listener's onTrackInfo, or any thrown exception to its onError.
 */
package com.dorsalio.mdfsdas.sarewe;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/** Reads the tags of a track given by file path, or by http(s) address for an online file. */
public class FileInfoTask extends AsyncLoadTask<String, TrackMetadata> {

    private final TrackInfoListener listener;

    public FileInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata load(String path) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (path.startsWith("http://") || path.startsWith("https://")) {
                retriever.setDataSource(path, new HashMap<String, String>());
            } else {
                retriever.setDataSource(path);
            }
            return new TrackMetadata(retriever);
        } finally {
            // The retriever is released even when setDataSource throws. On success it is released
            // only after TrackMetadata has been built from it, since the return value is evaluated
            // before the finally block.
            retriever.release();
        }
    }

    @Override
    protected void onLoaded(TrackMetadata metadata) {
        listener.onTrackInfo(metadata);
    }

    @Override
    protected void onFailed(Exception failure) {
        listener.onError(failure);
    }
}
