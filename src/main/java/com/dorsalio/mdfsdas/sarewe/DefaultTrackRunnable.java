package com.dorsalio.mdfsdas.sarewe;

/**
 * Shows the track information dialog with only the item's own title and
 * description.
 * 
 */
final class DefaultTrackRunnable implements Runnable {
  Audio481352 outer;
  AudioItem item;

  DefaultTrackRunnable(final Audio481352 outer,
                       final AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public void run() {
    // dialog 3: fetching information
    outer.removeDialog(3);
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
    // dialog 2: track information
    outer.showDialog(2);
  }
}
