package com.dorsalio.mdfsdas.sarewe;

import android.content.Context;

/** The title a share names when nothing is playing: the app's own label. */
public final class StringHelper {

    private StringHelper() {
    }

    /** The string resource of the app's label. */
    public static int getDefaultTitleId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getTitle(Context context, int titleId) {
        return context.getString(titleId);
    }
}
