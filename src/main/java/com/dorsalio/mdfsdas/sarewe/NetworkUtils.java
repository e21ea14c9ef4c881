package com.dorsalio.mdfsdas.sarewe;

import android.os.Environment;

/** Whether the audio cache can be used now: the storage holding its folder is mounted. */
public class NetworkUtils {

    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Cached files can be read: the storage is mounted, perhaps read-only. */
    public static boolean canReadCache() {
        return isAvailable()
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
    }

    /** Downloads can be written into the cache. */
    public static boolean canDownload() {
        return isAvailable();
    }
}
