package com.dorsalio.mdfsdas.sarewe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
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
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }
        @Override public int delete(Uri uri, String where, String[] args) {
            int before = rows.size();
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
    private final List<String> said = new ArrayList<>();
    private Media media;
    private SetRingtoneService service;

    @Before
    public void setUp() {
        media = Robolectric.setupContentProvider(Media.class, "media");
        service = host.service(SetRingtoneService.class);
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                said.add(intent.getAction());
            }
        }, filter);
    }

    @Test
    public void copiesTheTrackOutAndMakesItEachDefaultSound() throws Exception {
        File track = File.createTempFile("tone", ".mp3");
        Files.write(track.toPath(), new byte[] {1, 2, 3});
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            service.setSound(track.getPath(), "Tone", false, "", types[i]);
            ContentValues row = media.rows.get(media.rows.size() - 1);
            File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals(3, Files.readAllBytes(copy.toPath()).length);
            assertEquals("Tone", row.getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals("audio/mpeg", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
            assertTrue(row.getAsBoolean(flags[i]));
            assertEquals(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    String.valueOf(media.rows.size())).getPath(),
                    RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]).getPath());
        }
        // setting the same copy again replaces its row
        service.setSound(track.getPath(), "Tone", false, "", RingtoneManager.TYPE_ALARM);
        Host.idle();
        assertEquals(3, media.rows.size());
        assertEquals(4, said.size());
        assertTrue(said.stream().allMatch(SetRingtoneService.BROADCAST_RINGTONE_SET::equals));
    }

    @Test
    public void aTrackThatCannotBeReadSaysError() {
        service.setSound("/no/such/tone.mp3", "Gone", false, "", RingtoneManager.TYPE_RINGTONE);
        Host.idle();
        assertEquals(List.of(SetRingtoneService.BROADCAST_ERROR), said);
        assertTrue(media.rows.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }
}
