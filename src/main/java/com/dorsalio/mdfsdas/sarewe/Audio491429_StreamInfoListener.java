package com.dorsalio.mdfsdas.sarewe;

/**
 * Hands the stream info found for the given item to the screen.
 */
final class Audio491429_StreamInfoListener implements StreamInfoTask.Listener {
  final Audio491430 outer;
  final AudioItem item;

  Audio491429_StreamInfoListener(Audio491430 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 streamInfo) {
    this.outer.showTrackInfo(this.item, streamInfo);
  }

  /**
   * No dialog is shown from here on error; only the URL is stored.
   */
  @Override
  public final void onError(String url) {
    // The stream whose status page could not be read is kept as lastBadHtml.
    this.outer.lastBadHtml = url;
  }
}
