/*
 * Removes the pending track-info dialog from outer and shows a long toast with the
 * unable_to_get_track_info message, using outer as its context.
 */
package com.dorsalio.mdfsdas.sarewe;

import android.widget.Toast;

/**
 * Runnable handling track information error.
 * 
 */
final class TrackErrorRunnable2 implements Runnable {
  Audio481352 outer;

  TrackErrorRunnable2(final Audio481352 outer) {
    this.outer = outer;
  }

  @Override
  public void run() {
    outer.removeDialog(Audio481352.DIALOG_GETTING_TRACK_INFO_AUDIO481352);
    Toast.makeText(outer,
                   R.string.unable_to_get_track_info,
                   Toast.LENGTH_LONG)
         .show();
  }
}
