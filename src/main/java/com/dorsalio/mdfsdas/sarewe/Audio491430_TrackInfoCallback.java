/*
 * Takes the result of a track metadata lookup and shows the track info dialog, filled with the
 * item's title and description plus the artist, album and year from the metadata when present. The
 * pending task and item are cleared before the dialog opens.
 */
package com.dorsalio.mdfsdas.sarewe;

final class Audio491430_TrackInfoCallback implements TrackInfoListener {
    final Audio491430 audio;
    final AudioItem item;

    Audio491430_TrackInfoCallback(Audio491430 audio, AudioItem item) {
        this.audio = audio; this.item = item;
    }

    @Override
    public final void onError(Exception ex) {
        // An error is treated as a lookup that returned null, so the dialog still opens with
        // artist, album and year blank.
        onTrackInfo(null);
    }

    @Override
    public final void onTrackInfo(TrackMetadata track) {
        // Removes the getting-track-info dialog before showing the track info dialog with the
        // fields filled in.
        audio.removeDialog(Audio491430.DIALOG_GETTING_TRACK_INFO);
        audio.pendingInfoTask = null;
        audio.trackInfoTitle = item.title;
        if (track != null) {
            audio.trackInfoArtist = track.artist;
            audio.trackInfoAlbum = track.album;
            audio.trackInfoYear = track.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The Shoutcast field is always blank on this path, whatever the metadata holds.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingInfoItem = null;
        audio.showDialog(Audio491430.DIALOG_TRACK_INFO);
    }
}
