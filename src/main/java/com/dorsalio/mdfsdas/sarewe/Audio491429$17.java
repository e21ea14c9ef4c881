package com.dorsalio.mdfsdas.sarewe;

// Shows the track info dialog once the track info has been fetched.
final class Audio491429$17 implements TrackInfoListener {
  final Audio491430 outer;
  final AudioItem item;

  Audio491429$17(Audio491430 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onError(Exception ex) {
    onTrackInfo(null);
  }

  @Override
  public final void onTrackInfo(TrackMetadata trackInfo) {

    // Dismisses dialog 3 before dialog 2 is shown with the fetched details.
    this.outer.removeDialog(3);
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

    this.outer.trackInfoScrollY = 0;

    this.outer.showingTrackInfo = true;

    this.outer.pendingInfoItem = null;

    this.outer.showDialog(2);
  }

}
