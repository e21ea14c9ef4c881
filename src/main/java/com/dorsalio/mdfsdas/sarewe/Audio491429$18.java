package com.dorsalio.mdfsdas.sarewe;

// Shows the track info dialog with only the item's own data.
final class Audio491429$18 implements Runnable {
  final Audio491429 outer;
  final AudioItem item;

  Audio491429$18(Audio491429 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run() {

    // Fallback path: closes dialog 3 and opens dialog 2 using only the item's title and
    // description.
    this.outer.removeDialog(3);
    Audio491429.access$5300(this.outer);
    Audio491429.access$5500(this.outer);

    this.outer.trackInfoTitle = this.item.title;
    // Every other field is cleared so details from an earlier track are not shown.
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";

    this.outer.trackInfoDescription = this.item.description;

    Audio491429.access$5100(this.outer);

    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }

}
