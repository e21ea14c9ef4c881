package com.dorsalio.mdfsdas.sarewe;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

/**
 * Ways to set a wallpaper where WallpaperManager (API 5) is missing: there the "set as" chooser is
 * the way, and without a "set as" app the system's wallpaper picker is the fallback.
 */
public final class WallpaperCompat {
    private WallpaperCompat() {
    }

    /** Before API 5: the chooser is used where WallpaperManager cannot take the photo. */
    public static boolean useChooser() {
        // ECLAIR is API 5. From API 5 on, this and hasFallback both return false.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR;
    }

    /** Whether the picker must stand in for WallpaperManager. */
    public static boolean hasFallback() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR;
    }

    public static void openFallback(Activity activity) {
        // The chooser, with no title, offers every app that handles ACTION_SET_WALLPAPER.
        activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER), null));
    }
}
