package com.dorsalio.mdfsdas.sarewe;

import android.content.Context;

/** Small lookups on the screen's resources. */
public final class StringHelper {
    private StringHelper() {
    }

    /** The screen's current display mode: its orientation (Configuration.ORIENTATION_*). */
    public static int resolveDisplayMode(Context context) {
        return context.getResources().getConfiguration().orientation;
    }
}
