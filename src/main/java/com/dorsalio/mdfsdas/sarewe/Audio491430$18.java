package com.dorsalio.mdfsdas.sarewe;

/**
 * Fallback that shows track info with only the item's title and description, clearing every
 * metadata field.
 */
final class Audio491430$18 implements Runnable {
    final Audio491430 audio;
    final AudioItem item;

    Audio491430$18(Audio491430 audio, AudioItem item) {
        this.audio = audio; this.item = item;
    }

    @Override
    public final void run() {
        // Removes dialog 3 first, then shows dialog 2 filled only from the item.
        audio.removeDialog(3);
        audio.pendingInfoTask = null;
        audio.pendingInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
