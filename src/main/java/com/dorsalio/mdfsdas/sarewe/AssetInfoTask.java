/*
 * Reads the tags of one asset track off the UI thread: AsyncLoadTask runs load in the background
 * and then, on the UI thread, hands the TrackMetadata or the thrown exception to the listener.
 */
package com.dorsalio.mdfsdas.sarewe;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of an asset track (opened with openFd) and closes the descriptor. */
public class AssetInfoTask extends AsyncLoadTask<AssetFileDescriptor, TrackMetadata> {

    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata load(AssetFileDescriptor afd) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return new TrackMetadata(retriever);
        } finally {
            retriever.release();
            afd.close();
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
