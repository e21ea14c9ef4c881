package com.dorsalio.mdfsdas.sarewe;

/**
 * Callback for track info: a success hands the result to the activity, and errors -1 and -3 keep
 * the error text in lastBadHtml.
 */
final class Audio491430$16 implements TrackInfoLoader.Listener {
    final Audio491430 audio;
    final AudioItem item;

    Audio491430$16(Audio491430 audio, AudioItem item) {
        this.audio = audio; this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        Audio491430.access$3300(audio, item, track);
    }

    @Override
    public final void onError(String error, int code) {
        switch (code) {
            case -1:
            // Only these two codes record the error text. Every other code is ignored.
            case -3:
                audio.lastBadHtml = error;
                break;
            default:
                break;
        }
    }
}
