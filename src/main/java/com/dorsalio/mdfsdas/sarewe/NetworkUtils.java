package com.dorsalio.mdfsdas.sarewe;

import android.os.Environment;

/** Whether the audio cache can be used now: the storage holding its folder is mounted. */
public class NetworkUtils {

    /** Cached files can be read: the storage is mounted, perhaps read-only. */
    public static boolean canReadCache() {
        // A writable mount is readable too, so read-only is the only extra state.
        return canDownload()
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
    }

    /** Downloads can be written into the cache: the storage is mounted writable. */
    public static boolean canDownload() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
