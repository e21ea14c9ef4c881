package com.dorsalio.mdfsdas.sarewe;

import android.app.Activity;
import android.content.Intent;

/** Opens another screen from a screen. */
public final class ActivityLauncher {
    private ActivityLauncher() {
    }

    /**
     * Starts the given intent from the given screen; the caller builds the intent and its flags.
     */
    public static void start(Activity from, Intent intent) {
        from.startActivity(intent);
    }
}
