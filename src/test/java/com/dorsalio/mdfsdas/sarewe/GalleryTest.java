/*
 * Tests the photo gallery screens under Robolectric with native graphics, so that photos decode
 * into real pixels: the grid, opening a photo, the aspect-ratio view that sizes it, the
 * context-menu actions that set a wallpaper or share a photo, and the content provider that serves
 * the bundled photos. Each test gets a freshly set up gallery activity; setUpDevice then clears
 * the DeviceWallpaper shadow's static state and registers IndexedMedia as the media store. pick
 * drives the context menu as a long press would, and started skips the permission screens. asset
 * and copy give the expected bytes and the path of a saved copy.
 */
package com.dorsalio.mdfsdas.sarewe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = GalleryTest.DeviceWallpaper.class)
public class GalleryTest {

    /**
     * Asset folder of the photos, and also the path part of the share URIs the provider hands out.
     */
    static final String FOLDER = "Gallery188838/gallery_885812_714959_188838/";
    static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    final Gallery188838 gallery = Robolectric.buildActivity(Gallery188838.class).setup().get();

    /**
     * The device's media store as the system keeps it from Android 11 on: a file written to shared
     * storage is indexed when it is created, so a query by its path finds it (id = the path's hash).
     */
    public static class IndexedMedia extends android.content.ContentProvider {
        public boolean onCreate() {
            return true;
        }

        public String getType(Uri uri) {
            return null;
        }

        /**
         * Every insert fails, so a file can reach this store only by existing on disk, which query
         * checks.
         */
        public Uri insert(Uri uri, android.content.ContentValues values) {
            throw new IllegalArgumentException("Mutation of _data is not allowed");
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }

        /**
         * Reads only the first selection argument, as a file path, and returns an empty cursor
         * when no such file exists; otherwise it returns one row whose _id is the path's hashCode
         * masked with 0xffff, which keeps the low 16 bits and so lies between 0 and 65535.
         */
        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection,
                String[] args, String sortOrder) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[] {"_id"});
            if (new File(args[0]).exists()) {
                cursor.addRow(new Object[] {args[0].hashCode() & 0xffff});
            }
            return cursor;
        }
    }

    @org.junit.Before
    public void setUpDevice() {
        DeviceWallpaper.wallpaper = null;
        DeviceWallpaper.full = false;
        // Registered under the media store's authority, so resolver calls on media store URIs
        // reach IndexedMedia.
        Robolectric.setupContentProvider(IndexedMedia.class, android.provider.MediaStore.AUTHORITY);
    }

    RecyclerView grid() {
        // Idling first lets queued work finish, so the children read afterwards are laid out.
        Host.idle();
        return (RecyclerView) gallery.findViewById(R.id.recycler);
    }

    /** Long-presses a photo and picks the context menu entry of this group (1 wallpaper, 3 share). */
    boolean pick(int row, int group) {
        // Builds the menu that the row's view would show on a long press and hands the first item
        // of the wanted group to the activity, returning what onContextItemSelected returns.
        ContextMenuBuilder menu = new ContextMenuBuilder(gallery);
        grid().getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                return gallery.onContextItemSelected(item);
            }
        }
        throw new AssertionError("no menu group " + group);
    }

    /** The next screen started, past the system's permission request screens. */
    Intent started() {
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        // A permission request shows up as a started activity with ACTION_REQUEST_PERMISSIONS;
        // these are skipped, and null is returned once nothing else was started.
        while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            intent = shadowOf(gallery).getNextStartedActivity();
        }
        return intent;
    }

    static byte[] asset(String name) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(FOLDER + name)) {
            return in.readAllBytes();
        }
    }

    /**
     * Where the screen is expected to save its copies for the wallpaper action: a subfolder of the
     * public Pictures directory.
     */
    static File copy(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Soy Luna/" + name);
    }

    @Test
    public void showsThePhotoGridWithItsThumbnails() {
        RecyclerView grid = grid();
        assertEquals(6, grid.getChildCount());
        for (int i = 0; i < 6; i++) {
            ImageView thumbnail = grid.getChildAt(i).findViewById(R.id.thumbnail);
            Bitmap bitmap = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
            assertEquals(96, bitmap.getWidth());
        }
        // 320 px wide: four columns, the fifth photo starts the second row.
        assertEquals(grid.getChildAt(0).getLeft(), grid.getChildAt(4).getLeft());
        assertTrue(grid.getChildAt(4).getTop() >= grid.getChildAt(0).getBottom());
        // A gap separates neighbouring columns, so column 3 starts to the right of column 2's
        // right edge.
        assertTrue(grid.getChildAt(3).getLeft() > grid.getChildAt(2).getRight());
    }

    @Test
    public void tappingAPhotoOpensItAndUpReturns() {
        grid().getChildAt(2).performClick();
        Intent open = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Gallery188838_Content.class.getName(), open.getComponent().getClassName());
        // Rows map to photos by position: row 2 is passed on as index_position 2, as row 1 saves
        // photo_2.jpg and row 3 shares photo_4.jpg below.
        assertEquals(2, open.getIntExtra("index_position", -1));

        Gallery188838_Content content =
                Robolectric.buildActivity(Gallery188838_Content.class, open).setup().get();
        Bitmap photo = ((BitmapDrawable) ((ImageView) content.findViewById(R.id.photo)).getDrawable()).getBitmap();
        // The photo is decoded at 320 px wide and sampled at one pixel, which must be strongly
        // blue and barely red.
        assertEquals(320, photo.getWidth());
        int blue = photo.getPixel(160, 120);
        assertTrue(Color.blue(blue) > 180 && Color.red(blue) < 60);

        // Up starts the grid screen and finishes the photo screen.
        assertTrue(shadowOf(content).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(content).getNextStartedActivity();
        assertEquals(Gallery188838.class.getName(), up.getComponent().getClassName());
        assertTrue(content.isFinishing());
    }

    @Test
    public void photoScreenSizesThePhotoToItsRatio() {
        Intent open = new Intent().putExtra("index_position", 0);
        View photo = Robolectric.buildActivity(Gallery188838_Content.class, open).setup().get()
                .findViewById(R.id.photo);
        // Photo 0 is 4:3: with room of 1000 by 1000 it takes the full width and is 1000 × 3 / 4 =
        // 750 high; with only 300 in height its width shrinks to 300 × 4 / 3 = 400.
        photo.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(1000, photo.getMeasuredWidth());
        assertEquals(750, photo.getMeasuredHeight());
        photo.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        assertEquals(400, photo.getMeasuredWidth());
        assertEquals(300, photo.getMeasuredHeight());
        // in a scrolling parent the open height sets no limit
        photo.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(750, photo.getMeasuredHeight());

        // a ratio target that is no ancestor leaves the limits as they are
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.ratioTarget, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build();
        // Asks for half the target's width, yet under the same 1000 by 300 limits it measures 400,
        // like the photo, so the 0.5 is not applied.
        AspectRatioImageView other = new AspectRatioImageView(photo.getContext(), attrs);
        other.setImageDrawable(((ImageView) photo).getDrawable());
        ((ViewGroup) photo.getParent()).addView(other);
        other.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        assertEquals(400, other.getMeasuredWidth());
    }

    @Test
    public void wallpaperAsksForStorageCopiesThePhotoAndOffersSetAs() throws Exception {
        // With a rationale due, the wallpaper entry first shows a dialog with the save-permission
        // message; only its positive button makes the request, for storage alone, with request
        // code 2.
        shadowOf(gallery.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        assertTrue(pick(1, 1));
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(gallery.getString(R.string.file_save_permission_request),
                shadowOf(rationale).getMessage().toString());
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertArrayEquals(new String[] {STORAGE}, shadowOf(gallery).getLastRequestedPermission().requestedPermissions);
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);

        // The permission result is not delivered on its own here, so the test grants storage and
        // calls onRequestPermissionsResult as the system would.
        shadowOf(gallery.getApplication()).grantPermissions(STORAGE);
        gallery.onRequestPermissionsResult(2, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});

        assertArrayEquals(asset("photo_2.jpg"), Files.readAllBytes(copy("wallpaper.jpg").toPath()));
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent setAs = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
        assertEquals("image/*", setAs.getType());
        Intent scan = shadowOf(gallery.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(copy("wallpaper.jpg").getPath(), scan.getData().getPath());

        // A second time the copy gets its own name.
        pick(1, 1);
        // Storage is already granted, so this pick copies without a dialog or a request.
        assertTrue(copy("wallpaper1.jpg").exists());
    }

    @Test
    public void refusedStoragePermissionSetsNothing() {
        // With no rationale due, the pick requests storage straight away and shows no dialog;
        // request keeps that request so it can be compared later.
        assertTrue(pick(0, 1));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Object request = shadowOf(gallery).getLastRequestedPermission();
        // A denial and an empty result, as when a request is interrupted, must both leave the
        // screen doing nothing.
        gallery.onRequestPermissionsResult(2, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        gallery.onRequestPermissionsResult(2, new String[0], new int[0]);

        shadowOf(gallery.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        pick(0, 1);
        // Declining the rationale dialog makes no new request, so the last request is still the
        // first one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertSame(request, shadowOf(gallery).getLastRequestedPermission());

        assertNull(started());
        assertTrue(!copy("wallpaper.jpg").exists());
    }

    @Test
    public void withoutSetAsAppsTheWallpaperIsSetDirectlyAndConfirmed() {
        shadowOf(gallery.getApplication()).grantPermissions(STORAGE);
        // With activity checks on, starting an intent that no activity resolves throws, so no app
        // takes Set as and the screen sets the wallpaper itself through WallpaperManager, which
        // here reaches DeviceWallpaper.setStream.
        shadowOf(gallery.getApplication()).checkActivities(true);
        pick(3, 1);
        assertEquals(320, DeviceWallpaper.wallpaper.getWidth());
        // Success is confirmed only when the WALLPAPER_CHANGED broadcast arrives, and only once
        // for each wallpaper set.
        assertNull(ShadowToast.getLatestToast());

        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        Host.idle();
        assertEquals(gallery.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
        // A later change made elsewhere is not reported as ours.
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        Host.idle();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /**
     * The device's wallpaper service (Robolectric's own shadow cannot load on SDK 35): keeps the
     * wallpaper it is given, or fails when its storage is full.
     */
    @Implements(WallpaperManager.class)
    public static class DeviceWallpaper {
        /**
         * Last bitmap decoded by setStream; null after setUpDevice.
         */
        static Bitmap wallpaper;
        /**
         * When true, setStream throws, as a device with no space would.
         */
        static boolean full;

        /**
         * Decodes the whole stream into wallpaper and returns 1 as the wallpaper id; the crop
         * hint, backup flag and which are not used.
         */
        @Implementation
        protected int setStream(InputStream data, Rect visibleCropHint, boolean allowBackup, int which)
                throws java.io.IOException {
            if (full) {
                throw new java.io.IOException("no space left");
            }
            wallpaper = android.graphics.BitmapFactory.decodeStream(data);
            return 1;
        }
    }

    @Test
    public void aFailedWallpaperIsReportedAndNotConfirmed() {
        shadowOf(gallery.getApplication()).grantPermissions(STORAGE);
        shadowOf(gallery.getApplication()).checkActivities(true);
        // The IOException from setStream is shown as the failure toast, and a later
        // WALLPAPER_CHANGED adds no success toast, so the count stays at 1.
        DeviceWallpaper.full = true;
        pick(0, 1);
        assertEquals(gallery.getString(R.string.failed_to_set_wallpaper), ShadowToast.getTextOfLatestToast());
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        Host.idle();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void shareOffersTheProviderUriThatOpensThePhoto() throws Exception {
        // Row 3 is photo_4.jpg; sharing sends a content URI made of the asset provider's authority
        // and the asset path, which the resolver opens to the asset's exact bytes and types as
        // image/jpeg.
        assertTrue(pick(3, 3));
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.dorsalio.mdfsdas.sarewe.provider.FileAssetProvider/" + FOLDER + "photo_4.jpg",
                uri.toString());
        try (InputStream in = gallery.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(asset("photo_4.jpg"), in.readAllBytes());
        }
        assertEquals("image/jpeg", gallery.getContentResolver().getType(uri));
    }

    @Test
    public void providerServesNoMissingAssetAndNoWrites() throws Exception {
        // Requests go through the content resolver, so the provider's refusals surface as
        // FileNotFoundException: one for an asset that does not exist, and one for opening
        // photo_1.jpg for writing.
        Uri base = Uri.parse("content://com.dorsalio.mdfsdas.sarewe.provider.FileAssetProvider/" + FOLDER);
        try {
            gallery.getContentResolver().openInputStream(Uri.withAppendedPath(base, "photo_9.jpg"));
            fail("opened a missing asset");
        } catch (FileNotFoundException expected) {
        }
        try {
            gallery.getContentResolver().openOutputStream(Uri.withAppendedPath(base, "photo_1.jpg"));
            fail("opened an asset for writing");
        } catch (FileNotFoundException expected) {
        }
    }
}
