/*
 * Tests SetRingtoneService by starting it with an AudioItem, an asset folder and a RingtoneManager
 * type, then checking the rows the Media provider received, the default sound RingtoneManager
 * reports and the local broadcasts. Media is registered under the authority "media" and keeps its
 * rows in a list: insert answers a URI ending in the 1-based row count, getType looks that number
 * up to return the row's MIME_TYPE, and delete removes rows whose DATA equals the first argument.
 * One test copies a file and an asset into each kind of default sound; the other checks that an
 * unreadable file gives one ERROR and nothing else.
 */
package com.dorsalio.mdfsdas.sarewe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /** The media store as far as the service uses it: rows by path, audio types by MIME_TYPE. */
    public static class Media extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The third insert, for example, answers .../3, which getType maps back to the row at
            // index 2.
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }
        @Override public int delete(Uri uri, String where, String[] args) {
            int before = rows.size();
            // Only the first argument is compared with DATA; the where clause itself is not read.
            rows.removeIf(r -> r.getAsString(MediaStore.MediaColumns.DATA).equals(args[0]));
            return before - rows.size();
        }
        @Override public String getType(Uri uri) {
            return rows.get(Integer.parseInt(uri.getLastPathSegment()) - 1)
                    .getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Host host = new Host();
    private List<Intent> said;
    private Media media;

    @Before
    public void setUp() {
        // "media" is the authority the MediaStore URIs use, so the service's inserts and deletes
        // reach this instance.
        media = Robolectric.setupContentProvider(Media.class, "media");
        said = host.listen(SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR);
    }

    @Test
    public void copiesTheTrackOutAndMakesItEachDefaultSound() throws Exception {
        File track = File.createTempFile("tone", ".mp3");
        // Three bytes, so the copy's length shows the whole file was copied.
        Files.write(track.toPath(), new byte[] {1, 2, 3});
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            set(new AudioItem(AudioItem.Type.FILE, track.getPath(), "Tone", ""), "", types[i]);
            // The newest row is the one this set added.
            ContentValues row = media.rows.get(media.rows.size() - 1);
            File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals(3, Files.readAllBytes(copy.toPath()).length);
            assertEquals("Tone", row.getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals("audio/mpeg", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
            assertTrue(row.getAsBoolean(flags[i]));
            // The default sound is the external audio URI with the number insert answered, which
            // equals the row count just after the insert.
            assertEquals(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    String.valueOf(media.rows.size())).getPath(),
                    RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]).getPath());
        }
        // setting the same copy again replaces its row
        set(new AudioItem(AudioItem.Type.FILE, track.getPath(), "Tone", ""), "", RingtoneManager.TYPE_ALARM);
        // The loop left one row per type, so each type's copy has its own path; a second ALARM set
        // reuses the alarm copy's path, its old row is deleted before the insert, and the count
        // stays three.
        assertEquals(3, media.rows.size());
        // an asset track is copied out of the app's assets
        set(new AudioItem(AudioItem.Type.ASSET, "tone1.wav", "Low", ""), "Audio481352",
                RingtoneManager.TYPE_NOTIFICATION);
        // The asset's row is the fourth, at index 3.
        File asset = new File(media.rows.get(3).getAsString(MediaStore.MediaColumns.DATA));
        // A WAV header alone is 44 bytes, so a longer file shows the sound data was copied too.
        assertTrue(asset.length() > 44);
        // Five sets, five RINGTONE_SET broadcasts and no ERROR.
        assertEquals(5, said.size());
        assertTrue(said.stream().allMatch(i -> SetRingtoneService.BROADCAST_RINGTONE_SET.equals(i.getAction())));
    }

    @Test
    public void aTrackThatCannotBeReadSaysError() {
        set(new AudioItem(AudioItem.Type.FILE, "/no/such/tone.mp3", "Gone", ""), "",
                RingtoneManager.TYPE_RINGTONE);
        assertEquals(1, said.size());
        assertEquals(SetRingtoneService.BROADCAST_ERROR, said.get(0).getAction());
        // A failed read leaves the media store untouched and no default sound set.
        assertTrue(media.rows.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    /** Asks for the sound as the screens do, by intent to the service. */
    private void set(AudioItem item, String folder, int type) {
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, folder)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type));
        // pump delivers the intent to onStartCommand and runs the loopers until the service has
        // finished.
        host.pump();
    }
}
