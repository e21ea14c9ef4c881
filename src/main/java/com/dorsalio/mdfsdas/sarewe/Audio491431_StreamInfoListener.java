package com.dorsalio.mdfsdas.sarewe;

/* package */ final class Audio491431_StreamInfoListener implements StreamInfoTask.Listener {
	final AudioItem item;
	final Audio491431 audio;
	
	/* package */ Audio491431_StreamInfoListener(Audio491431 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	/**
	 * Passes the fetched stream info with the item it was asked for.
	 */
	@Override
	public final void onTrackInfo(TrackInfo2 track_info) {
		audio.showTrackInfo(this.item, track_info);
	}

	@Override
	public final void onError(String url) {
		// The stream whose status page failed is not asked again; its info shows without stream data.
		audio.lastBadHtml = url;
		// The dialog still opens on error, with an empty TrackInfo2 in place of the stream data.
		audio.showTrackInfo(this.item, TrackInfo2.empty());
	}
}
