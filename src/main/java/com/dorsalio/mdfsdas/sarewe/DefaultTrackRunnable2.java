/*
 * Replaces the pending track-info dialog of outer with the track-info dialog, filling outer's
 * shared fields from the item's own title and description and blanking artist, album, year and
 * shoutcast.
 */
package com.dorsalio.mdfsdas.sarewe;

/**
 * Shows the track information dialog with only the item's own title and
 * description.
 * 
 */
final class DefaultTrackRunnable2 implements Runnable {
  Audio481352 outer;
  AudioItem item;

  DefaultTrackRunnable2(final Audio481352 outer,
                        final AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public void run() {
    outer.removeDialog(Audio481352.DIALOG_GETTING_TRACK_INFO_AUDIO481352);
    // The fields are all set before showDialog is called.
    outer.metadataTask = null;
    outer.trackInfoItem = null;
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(Audio481352.DIALOG_TRACK_INFO_AUDIO481352);
  }
}
