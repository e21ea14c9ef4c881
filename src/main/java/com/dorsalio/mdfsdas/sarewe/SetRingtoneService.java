package com.dorsalio.mdfsdas.sarewe;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it out of the app (asset, file
 * or online file) into the public folder for that sound, registers the copy with the media store
 * and makes it the default. Says RINGTONE_SET or ERROR by local broadcast.
 */
public class SetRingtoneService extends IntentService {

    static final String PREFIX = "com.dorsalio.mdfsdas.sarewe.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // The intent must carry an AudioItem, or item.uri throws before install runs. A missing
        // type reads as 0, which matches no case in install, so ERROR is broadcast.
        boolean set = install(item.uri, item.title, item.isAsset(),
                intent.getStringExtra(EXTRA_AUDIO_FOLDER), intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0)) != null;
        Intent result = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // A receiver's IntentFilter must include CATEGORY_DEFAULT to match this intent.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * The media-store entry of the copy made the default sound, or null on failure. Type is
     * RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private Uri install(String uri, String title, boolean asset, String folder, int type) {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                // Any other type, TYPE_ALL included, makes no copy and reports failure.
                return null;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        File copy = new File(dir, Uri.parse(uri).getLastPathSegment());
        try {
            // The result of mkdirs is ignored. A folder that cannot be made surfaces as a
            // FileNotFoundException from the FileOutputStream.
            dir.mkdirs();
            try (InputStream in = open(uri, asset, folder);
                    OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end. It only returns 0 for an empty buffer, which this
                // 8192-byte buffer is not.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            String path = copy.getAbsolutePath();
            ContentValues values = new ContentValues();
            // The delete below finds an earlier entry by this path.
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, title);
            // An extension MimeTypeMap does not know stores a null MIME type.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path)));
            // This is read after both streams are closed, so it counts every copied byte.
            values.put(MediaStore.MediaColumns.SIZE, copy.length());
            // Exactly one of the three flags is true, the one matching the folder chosen above.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // A copy set before is registered again, not twice.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
            // When insert returns null, no default is set and the broadcast is ERROR.
            Uri sound = resolver.insert(table, values);
            if (sound != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            }
            return sound;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** An asset lies in the playlist's asset folder when one is set, as the screens open it. */
    private InputStream open(String uri, boolean asset, String folder) throws IOException {
        if (asset) {
            // With folder "Audio481352" and uri "tone1.wav", this opens "Audio481352/tone1.wav". A
            // null or empty folder opens the uri as given.
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + uri : uri);
        }
        if (uri.contains("://")) {
            return new URL(uri).openStream();
        }
        return new FileInputStream(uri);
    }
}
