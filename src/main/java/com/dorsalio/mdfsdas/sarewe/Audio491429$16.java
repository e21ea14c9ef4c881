package com.dorsalio.mdfsdas.sarewe;

final class Audio491429$16 implements StreamInfoTask.Callback {
  final Audio491429 outer;
  final AudioItem item;

  Audio491429$16(Audio491429 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onSuccess(StreamInfo streamInfo) {
    Audio491429.access$3300(this.outer, this.item, streamInfo);
  }

  @Override
  public final void onError(String strArg1, int intArg2) {
    // Codes -3 and -1 keep the returned text as lastBadHtml; other error codes are ignored.
    switch(intArg2) {
      case -3:
      case -1:
          this.outer.lastBadHtml = strArg1;
          break;
        default:
          break;
    }
  }
}
