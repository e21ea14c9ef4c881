package com.dorsalio.mdfsdas.sarewe;

import android.content.Context;

/** Small lookups on the app's and the screen's resources. */
public final class StringHelper {

    private StringHelper() {
    }

    /** The string resource of the app's label: the title a share names when nothing is playing. */
    public static int getDefaultTitleId(Context context) {
        // labelRes is 0 when the label is a literal rather than a resource, and getString(0)
        // throws Resources.NotFoundException.
        return context.getApplicationInfo().labelRes;
    }

    public static String getTitle(Context context, int titleId) {
        return context.getString(titleId);
    }

    /** The screen's current display mode: its orientation (Configuration.ORIENTATION_*). */
    public static int resolveDisplayMode(Context context) {
        // This is ORIENTATION_PORTRAIT, ORIENTATION_LANDSCAPE or ORIENTATION_UNDEFINED.
        return context.getResources().getConfiguration().orientation;
    }
}
