package com.dorsalio.mdfsdas.sarewe;

/**
 * Shows the track info dialog from metadata, using empty strings for artist, album and year when
 * no metadata arrives.
 */
final class Audio491430$17 implements TrackInfoListener {
    final Audio491430 audio;
    final AudioItem item;

    Audio491430$17(Audio491430 audio, AudioItem item) {
        this.audio = audio; this.item = item;
    }

    @Override
    public final void onError(Exception ex) {
        onTrackInfo(null);
    }

    @Override
    public final void onTrackInfo(TrackMetadata track) {
        // Removes dialog 3 before showing dialog 2 with the fields filled in.
        audio.removeDialog(3);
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
        // Shoutcast info is always cleared, because a metadata result does not provide it.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingInfoItem = null;
        audio.showDialog(2);
    }
}
