package com.dorsalio.mdfsdas.sarewe;

import android.widget.Toast;

/* package */ final class Audio491431$19 implements Runnable {
	final Audio491431 audio;
	
	/* package */ Audio491431$19(Audio491431 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		// Dialog 3 is removed first so the failure toast does not appear over it.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
