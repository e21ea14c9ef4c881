package com.dorsalio.mdfsdas.sarewe;

// Shows the track info dialog once the track info has been fetched.
final class Audio491429_TrackInfoCallback implements TrackInfoListener {
  final Audio491430 outer;
  final AudioItem item;

  Audio491429_TrackInfoCallback(Audio491430 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  /**
   * A failed lookup is shown like an empty result: the dialog still opens with the item's own
   * data.
   */
  @Override
  public final void onError(Exception ex) {
    onTrackInfo(null);
  }

  @Override
  public final void onTrackInfo(TrackMetadata trackInfo) {

    // Dismisses the getting-track-info dialog before the track info dialog is shown with the
    // fetched details.
    this.outer.removeDialog(Audio491430.DIALOG_GETTING_TRACK_INFO);
    // The task has finished; pendingInfoItem is cleared only just before the dialog opens.
    this.outer.pendingInfoTask = null;

    this.outer.trackInfoTitle = this.item.title;

    // A null result still opens the dialog, with empty artist, album and year.
    if (trackInfo != null) {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    }
    else {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    // Cleared so a value from a previously shown track does not remain.
    this.outer.trackInfoShoutcast = "";

    this.outer.trackInfoDescription = this.item.description;

    // Opens at the top rather than at the previous track's scroll position.
    this.outer.trackInfoScrollY = 0;

    this.outer.showingTrackInfo = true;

    this.outer.pendingInfoItem = null;

    // Every field is set first, because showDialog prepares the dialog from them right away.
    this.outer.showDialog(Audio491430.DIALOG_TRACK_INFO);
  }

}
