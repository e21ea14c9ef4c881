package com.dorsalio.mdfsdas.sarewe;

/* package */ final class Audio491431_TrackInfoCallback implements TrackInfoListener {
	final AudioItem item;
	final Audio491431 audio;
	
	/* package */ Audio491431_TrackInfoCallback(Audio491431 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	/**
	 * Artist, album and year come from the tags, or are emptied when there are none; Shoutcast
	 * info is always cleared here.
	 */
	@Override
	public final void onTrackInfo(TrackMetadata track_info) {
		// Close any previously open trackinfo dialog.
		audio.removeDialog(Audio491431.DIALOG_GETTING_TRACK_INFO);
		// Removing the track info dialog too makes showDialog build it again from the new fields.
		audio.removeDialog(Audio491431.DIALOG_TRACK_INFO);

		audio.trackInfoTitle = this.item.title;

		// Show the track info.
		if (track_info != null) {
			audio.trackInfoArtist = track_info.artist;
			audio.trackInfoAlbum = track_info.album;
			audio.trackInfoYear = track_info.year;
		}
		else {
			// Without track info the fields are emptied so values from an earlier track are not
			// shown.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		// The dialog opens at its top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;

		// Reset fields previously used by onSuccess.
		audio.trackInfoTask = null;
		audio.pendingTrackInfoItem = null;

		// Show the dialog.
		audio.showDialog(Audio491431.DIALOG_TRACK_INFO);
	}

	@Override
	public final void onError(Exception e) {
		// A track whose tags cannot be read shows what the playlist knows about it.
		onTrackInfo(null);
	}
}
