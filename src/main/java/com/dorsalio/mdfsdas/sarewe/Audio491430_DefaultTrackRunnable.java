/*
 * Shows the track info dialog of the Audio491430 instance filled only from the AudioItem's title
 * and description, after removing the getting-track-info dialog and clearing the pending lookup.
 */
package com.dorsalio.mdfsdas.sarewe;

final class Audio491430_DefaultTrackRunnable implements Runnable {
    final Audio491430 audio;
    final AudioItem item;

    Audio491430_DefaultTrackRunnable(Audio491430 audio, AudioItem item) {
        this.audio = audio; this.item = item;
    }

    @Override
    public final void run() {
        // Removes the getting-track-info dialog first, then shows the track info dialog filled
        // only from the item.
        audio.removeDialog(Audio491430.DIALOG_GETTING_TRACK_INFO);
        audio.pendingInfoTask = null;
        audio.pendingInfoItem = null;
        audio.trackInfoTitle = item.title;
        // Artist, album, year and Shoutcast fields are blanked so that values from an earlier
        // track are not shown.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio491430.DIALOG_TRACK_INFO);
    }
}
