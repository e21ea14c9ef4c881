package com.dorsalio.mdfsdas.sarewe;

/**
 * Callback for track info: a success hands the result to the activity, and an error keeps the
 * stream's URL in lastBadHtml.
 */
final class Audio491430_StreamInfoListener implements StreamInfoTask.Listener {
    final Audio491430 audio;
    final AudioItem item;

    Audio491430_StreamInfoListener(Audio491430 audio, AudioItem item) {
        this.audio = audio; this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 track) {
        // The item captured when the lookup began is shown with the result.
        audio.showTrackInfo(item, track);
    }

    /**
     * No dialog is opened here on error; the URL is only stored.
     */
    @Override
    public final void onError(String url) {
        audio.lastBadHtml = url;
    }
}
