package com.dorsalio.mdfsdas.sarewe;

/**
 * Shows the track info dialog from metadata, using empty strings for artist, album and year when
 * no metadata arrives.
 */
final class Audio491430$17 implements TrackMetadataListener {
    final Audio491430 audio;
    final AudioItem item;

    Audio491430$17(Audio491430 audio, AudioItem item) {
        this.audio = audio; this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata track) {
        // Removes dialog 3 before showing dialog 2 with the fields filled in.
        audio.removeDialog(3);
        Audio491430.access$5300(audio);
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
        Audio491430.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio491430.access$5500(audio);
        audio.showDialog(2);
    }
}
