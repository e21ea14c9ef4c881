package com.dorsalio.mdfsdas.sarewe;

/**
 * Shows the track information dialog with only the item's own title and
 * description.
 * 
 */
final class DefaultTrackRunnable implements Runnable {
  Audio458382 outer;
  AudioItem item;

  DefaultTrackRunnable(final Audio458382 outer,
                       final AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public void run() {
    // dialog 3: fetching information
    outer.removeDialog(3);
    Audio458382.clearTrackInfo(outer);
    Audio458382.resetBlink(outer);
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    Audio458382.refreshTrackInfoDisplay(outer);
    outer.trackInfoReady = true;
    // dialog 2: track information
    outer.showDialog(2);
  }
}
