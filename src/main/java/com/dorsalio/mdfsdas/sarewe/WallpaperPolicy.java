package com.dorsalio.mdfsdas.sarewe;

import android.content.res.Resources;

/** Whether this device leaves setting a wallpaper out. */
public final class WallpaperPolicy {
    private WallpaperPolicy() {
    }

    /** True on devices built without the wallpaper service (the platform's config_enableWallpaperService). */
    public static boolean isDisabled() {
        Resources system = Resources.getSystem();
        // The resource is looked up by name because it is internal to the platform.
        int id = system.getIdentifier("config_enableWallpaperService", "bool", "android");
        // A platform without the resource (id 0) counts as allowing wallpapers.
        return id != 0 && !system.getBoolean(id);
    }
}
