package com.dorsalio.mdfsdas.sarewe;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * SET_DOWNLOADED: records KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (the map
 * in AudioCacheService's shared table, else the file) and writes that file, then replies SAVED or
 * ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started as a foreground
 * service, it shows its notification while it writes.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
        String filename = intent.getStringExtra("com.dorsalio.mdfsdas.sarewe.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dorsalio.mdfsdas.sarewe.extra.KEY");
        String path = intent.getStringExtra("com.dorsalio.mdfsdas.sarewe.extra.PATH");
        String result = "SAVED";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            // Without a loaded map the file is read, or a new map begun if there is none; the
            // change then reaches only the file, not the shared table.
            if (cache == null) {
                cache = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
            }
            // Only the file's name is kept; getPath later joins it with getDirectory().
            cache.setFileName(key, new File(path).getName());
            cache.setDownloaded(key, true);
            // The map's status listener, if set, is told only when the status actually changes.
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.write(file);
        } catch (Exception e) {
            result = "ERROR";
        }
        stopForeground(true);
        Intent reply = new Intent("com.dorsalio.mdfsdas.sarewe.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All extras, AUTOPLAY and AUTOPLAY_INTENT among them, are echoed for the receiver.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
