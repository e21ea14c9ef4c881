package com.dorsalio.mdfsdas.sarewe;

/**
 * Listener for asynchronous track info responses.
 * 
 */
final class AudioSourceListener implements TrackInfoLoader.Listener {
  Audio458382 outer;
  AudioItem item;

  AudioSourceListener(final Audio458382 outer,
                      final AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public void onTrackInfo(TrackInfo data) {
    Audio458382.showTrackInfo(outer, item, data);
  }

  @Override
  public void onResponse(final String content, final int httpStatus) {
    // keep the response text only for result codes -3 and -1
    switch (httpStatus) {
      case -3:
      case -1:
        outer.lastHtml = content;
        break;
      default:
        break;
    }
  }
}
