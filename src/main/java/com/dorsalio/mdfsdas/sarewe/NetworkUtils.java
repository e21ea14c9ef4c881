package com.dorsalio.mdfsdas.sarewe;

import android.os.Environment;

/** Whether the audio cache can be used now: the storage holding its folder is mounted. */
public class NetworkUtils {

    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
