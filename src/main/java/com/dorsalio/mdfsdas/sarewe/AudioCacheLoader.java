package com.dorsalio.mdfsdas.sarewe;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Reads the cache file named FILENAME from the app's files, puts the map in AudioCacheService's
 * shared table under that name and replies LOADED, FILE_NOT_FOUND or ERROR with the request's
 * extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dorsalio.mdfsdas.sarewe.extra.FILENAME");
        // Resolved in the app's private files; a missing file replies FILE_NOT_FOUND, not ERROR.
        File file = getFileStreamPath(filename);
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                // Any read or deserialization failure replies ERROR and leaves the shared table
                // unchanged.
                AudioCacheService.putCache(filename, AudioCacheMap.read(file));
                result = "LOADED";
            } catch (Exception e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent("com.dorsalio.mdfsdas.sarewe.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is echoed, so the receiver can tell which file it was and
        // whether to merge.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
