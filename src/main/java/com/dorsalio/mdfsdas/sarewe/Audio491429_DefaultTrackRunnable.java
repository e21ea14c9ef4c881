package com.dorsalio.mdfsdas.sarewe;

// Shows the track info dialog with only the item's own data.
final class Audio491429_DefaultTrackRunnable implements Runnable {
  final Audio491430 outer;
  final AudioItem item;

  Audio491429_DefaultTrackRunnable(Audio491430 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run() {

    // Fallback path: closes the getting-track-info dialog and opens the track info dialog
    // using only the item's title and description.
    this.outer.removeDialog(Audio491430.DIALOG_GETTING_TRACK_INFO);
    // This path ends the lookup, so the pending task and its item are cleared.
    this.outer.pendingInfoTask = null;
    this.outer.pendingInfoItem = null;

    this.outer.trackInfoTitle = this.item.title;
    // Every other field is cleared so details from an earlier track are not shown.
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";

    this.outer.trackInfoDescription = this.item.description;

    // The dialog opens at its top, not where the previous track left it.
    this.outer.trackInfoScrollY = 0;

    this.outer.showingTrackInfo = true;
    // Every field is set first, because showDialog prepares the dialog from them right away.
    this.outer.showDialog(Audio491430.DIALOG_TRACK_INFO);
  }

}
