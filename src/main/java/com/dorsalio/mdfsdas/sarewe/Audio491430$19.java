package com.dorsalio.mdfsdas.sarewe;

import android.widget.Toast;

/**
 * Runs when no track info can be shown: it closes dialog 3 and shows a long toast.
 */
final class Audio491430$19 implements Runnable {
    final Audio491430 audio;

    Audio491430$19(Audio491430 audio) { this.audio = audio; }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
