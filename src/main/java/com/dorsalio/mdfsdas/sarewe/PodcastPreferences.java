/*
 * Reads the podcast playback mode from a private preferences file, falling back to STREAM when
 * none is stored.
 */
package com.dorsalio.mdfsdas.sarewe;

import android.content.Context;

/** The podcast settings kept in the app's preferences. */
public final class PodcastPreferences {

    private static final String FILE = "com.dorsalio.mdfsdas.sarewe.PodcastPreferences";
    private static final String KEY_PLAYBACK_MODE = "PLAYBACK_MODE";

    private PodcastPreferences() {
    }

    public static PlaybackMode getPlaybackMode(Context context) {
        String name = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
                .getString(KEY_PLAYBACK_MODE, PlaybackMode.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored name is no PlaybackMode constant.
        return PlaybackMode.valueOf(name);
    }
}
