package com.dorsalio.mdfsdas.sarewe;

/**
 * Listener for asynchronous track info responses.
 * 
 */
final class AudioSourceListener2 implements StreamInfoTask.Listener {
  Audio481352 outer;
  AudioItem item;

  AudioSourceListener2(final Audio481352 outer,
                       final AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public void onTrackInfo(TrackInfo2 info) {
    outer.showTrackInfo(item, info);
  }

  @Override
  public void onError(final String url) {
    // remember the stream whose status page could not be read
    outer.lastBadHtml = url;
    outer.showTrackInfo(item, TrackInfo2.empty());
  }
}
