/*
 * Runnable that closes the getting-track-info dialog on outer and shows a long toast saying track
 * info could not be fetched.
 */
package com.dorsalio.mdfsdas.sarewe;

import android.widget.Toast;

final class Audio491429_TrackErrorRunnable implements Runnable {
	final Audio491430 outer;

  Audio491429_TrackErrorRunnable(Audio491430 outer) {
    this.outer = outer;
  }

  @Override
  public final void run() {
    this.outer.removeDialog(Audio491430.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
