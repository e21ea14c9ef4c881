package com.dorsalio.mdfsdas.sarewe;

/* package */ final class Audio491431$16 implements StreamInfoTask.Callback {
	final AudioItem item;
	final Audio491431 audio;
	
	/* package */ Audio491431$16(Audio491431 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onSuccess(TrackInfo2 track_info) {
		audio.showTrackInfo(this.item, track_info);
	}

	@Override
	public final void onError(String html, int error_code) {
		// Only error codes -3 and -1 keep the returned HTML; other errors are ignored.
		switch (error_code) {
		case -3:
		case -1:
			audio.lastBadHtml = html;
			break;
		}
	}
}
