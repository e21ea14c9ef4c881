package com.dorsalio.mdfsdas.sarewe;

import android.widget.Toast;

/**
 * Runs when no track info can be shown: it closes the getting-track-info dialog and shows a long
 * toast.
 */
final class Audio491430_TrackErrorRunnable implements Runnable {
    final Audio491430 audio;

    Audio491430_TrackErrorRunnable(Audio491430 audio) { this.audio = audio; }

    @Override
    public final void run() {
        // Removed rather than dismissed, so that dialog is built anew the next time it is shown.
        audio.removeDialog(Audio491430.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
