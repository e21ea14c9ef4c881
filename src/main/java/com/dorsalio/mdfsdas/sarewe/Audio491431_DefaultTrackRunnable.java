package com.dorsalio.mdfsdas.sarewe;

/* package */ final class Audio491431_DefaultTrackRunnable implements Runnable {
	final AudioItem item;
	final Audio491431 audio;
	
	/* package */ Audio491431_DefaultTrackRunnable(Audio491431 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	/**
	 * Fallback that fills the track info dialog from the playlist item alone.
	 */
	@Override
	public final void run() {
		// Show what we know about the track.

		// Close any previously opened trackinfo dialog.
		audio.removeDialog(Audio491431.DIALOG_GETTING_TRACK_INFO);
		// The track info dialog is removed too, so it is built again from the new fields instead
		// of reused.
		audio.removeDialog(Audio491431.DIALOG_TRACK_INFO);

		// Reset fields previously used by onSuccess.
		audio.trackInfoTask = null;
		audio.pendingTrackInfoItem = null;
		
		// Set the track info title to what was clicked.
		audio.trackInfoTitle = this.item.title;
		
		// We haven't got the rest of the track info.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		
		// Description may be known.
		audio.trackInfoDescription = this.item.description;
		
		// The dialog opens at its top.
		audio.trackInfoScrollY = 0;
		
		// Show the dialog.
		audio.showingTrackInfo = true;
		// showDialog prepares the dialog right away, so every field above is set first.
		audio.showDialog(Audio491431.DIALOG_TRACK_INFO);
	}
}
