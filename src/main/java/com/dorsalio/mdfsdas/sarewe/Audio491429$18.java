package com.dorsalio.mdfsdas.sarewe;

// Shows the track info dialog with only the item's own data.
final class Audio491429$18 implements Runnable {
  final Audio491430 outer;
  final AudioItem item;

  Audio491429$18(Audio491430 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run() {

    // Fallback path: closes dialog 3 and opens dialog 2 using only the item's title and
    // description.
    this.outer.removeDialog(3);
    this.outer.pendingInfoTask = null;
    this.outer.pendingInfoItem = null;

    this.outer.trackInfoTitle = this.item.title;
    // Every other field is cleared so details from an earlier track are not shown.
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";

    this.outer.trackInfoDescription = this.item.description;

    this.outer.trackInfoScrollY = 0;

    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }

}
