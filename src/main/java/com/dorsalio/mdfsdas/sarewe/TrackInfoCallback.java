package com.dorsalio.mdfsdas.sarewe;

/**
 * Callback that receives the track details, or null if none could be found,
 * fills in the track information of the item and shows the track information
 * dialog.
 * 
 */
final class TrackInfoCallback implements TrackInfoListener {
  Audio481352 outer;
  AudioItem item;

  TrackInfoCallback(final Audio481352 outer,
                    final AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public void onTrackInfo(TrackMetadata metadata) {
    outer.removeDialog(Audio481352.DIALOG_GETTING_TRACK_INFO_AUDIO481352);
    outer.metadataTask = null;
    outer.trackInfoTitle = item.title;
    // did we get a result
    if (metadata != null) {
      outer.trackInfoArtist = metadata.artist;
      outer.trackInfoAlbum = metadata.album;
      outer.trackInfoYear = metadata.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    // assemble the data for the dialog
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    // The ready flag is set only after the display is refreshed, before the dialog is shown.
    outer.showingTrackInfo = true;
    outer.trackInfoItem = null;
    outer.showDialog(Audio481352.DIALOG_TRACK_INFO_AUDIO481352);
  }

  @Override
  public void onError(Exception ex) {
    onTrackInfo(null);
  }
}
