package com.dorsalio.mdfsdas.sarewe;

import android.widget.Toast;

/* package */ final class Audio491431_TrackErrorRunnable implements Runnable {
	final Audio491431 audio;
	
	/* package */ Audio491431_TrackErrorRunnable(Audio491431 audio) {
		this.audio = audio;
	}
	
	/**
	 * On failure no track info dialog opens; the user only gets a long toast.
	 */
	@Override
	public final void run() {
		audio.removeDialog(Audio491431.DIALOG_GETTING_TRACK_INFO);
		// The getting-track-info dialog is removed first so the failure toast does not appear
		// over it.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
