package com.dorsalio.mdfsdas.sarewe;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService's shared table holds under FILENAME to that file in the
 * app's files and replies SAVED or ERROR with FILENAME. Started as a foreground service, it shows
 * its notification while it writes.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    static Notification notification(Context context) {
        // Posted on the "audio_cache" channel, which must exist for the notification to show on
        // Android 8 and later.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Foreground is entered before writing and left before replying, on success and failure
        // alike.
        startForeground(R.id.audio_cache_saver_notification, notification(this));
        String filename = intent.getStringExtra("com.dorsalio.mdfsdas.sarewe.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        // A name with no map in the shared table replies ERROR and nothing is written.
        if (cache != null) {
            try {
                cache.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                // replied as ERROR
            }
        }
        // true also removes the notification.
        stopForeground(true);
        Intent reply = new Intent("com.dorsalio.mdfsdas.sarewe.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is echoed back, not the other extras of the request.
        reply.putExtra("com.dorsalio.mdfsdas.sarewe.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
