/*
 * Shows photo assets as square thumbnails in a grid, opens a detail screen on tap, and offers a
 * long-press menu to set a photo as wallpaper or share it. onCreate sizes cells from the display
 * and builds PhotoAdapter, whose holders send taps to onItemClick and menu picks to
 * onContextItemSelected, carrying the adapter position as the menu item id. Wallpaper requests
 * first secure storage permission, keeping the position in selectedPosition for
 * onRequestPermissionsResult. setAsWallpaper copies the asset out, registers it with the media
 * store and opens a chooser, or writes it through WallpaperManager, flagging wallpaperPending for
 * the receiver's toast.
 */
package com.dorsalio.mdfsdas.sarewe;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Gallery188838 extends AndromoActivity implements
    PhotoClickListener {

  /**
   * Static so the static nested view holder can read it; when false, no share entry is added to
   * the context menu and shareIntent returns null.
   */
  private static boolean canShare = true;
  /**
   * Evaluated once when the class loads; when false, the wallpaper entry is left out of the menu
   * and setAsWallpaper returns at once.
   */
  private static boolean canWallpaper = !WallpaperPolicy.isDisabled();

  private static AndromoActivity.NavigationHelper navHelper =
      new AndromoActivity.NavigationHelper();

  /**
   * -1 means not yet resolved; onCreate resolves it only while it still holds -1.
   */
  int displayMode = -1;

  private int lastSelectedIndex = -1;

  PhotoAdapter adapter;

  protected RecyclerView recyclerView;
  protected RecyclerView.LayoutManager layoutManager;

  private static final int PERMISSION_REQUEST_STORAGE = 2;

  /**
   * Photo position waiting on the storage-permission answer; onRequestPermissionsResult passes it
   * to setAsWallpaper once permission is granted.
   */
  private int selectedPosition;

  /**
   * Request code handed to requestPermissions from the rationale dialog; it is set to
   * PERMISSION_REQUEST_STORAGE so the result lands in the matching case of
   * onRequestPermissionsResult.
   */
  int pendingAction;

  /**
   * True only between the start of a direct WallpaperManager write and either its failure or the
   * receiver's toast; the chooser route never sets it, so changes made there raise no toast.
   */
  private boolean wallpaperPending = false;

  private final BroadcastReceiver wallpaperReceiver =
      new WallpaperChangeReceiver();

  /**
   * Cell edge in pixels and cells per row, both computed in onCreate from the display size.
   */
  private int itemSize = 0;
  private int spanCount = 0;
  /**
   * 1 selects the grid layout; 0 or any other value gives a single-column list.
   */
  private int layoutType = 1;

  // Confirms a wallpaper change that this screen started.
  private final class WallpaperChangeReceiver
      extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context,
        Intent intent) {
      // Clearing the flag after the toast means later wallpaper changes made elsewhere, which send
      // the same broadcast, stay silent.
      if (wallpaperPending) {
        Toast.makeText(context,
            R.string.wallpaper_set_successfully,
            Toast.LENGTH_LONG).show();
        wallpaperPending = false;
      }
    }
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Supplies one cell per name in the thumbnail array, read once in the constructor, so the item
   * count is fixed for the adapter's lifetime; each cell is itemWidth pixels square and reports
   * taps to the given listener.
   */
  public static final class PhotoAdapter
      extends RecyclerView.Adapter {
    private ImageCache
        imageLoader =
        null;
    Resources resources;
    String[] files;
    private final LayoutInflater inflater;

    /**
     * Thumbnail list, separate from the full-size photo_files array that assetPath reads; index i
     * in both arrays must name the same photo.
     */
    int
        fileArrayRes   = R.array.Gallery188838_photo_index_files;
    private        int itemWidth     = 0;
    private        PhotoClickListener clickListener = null;

    public PhotoAdapter(Context context, int itemWidth,
        PhotoClickListener clickListener) {
      inflater = LayoutInflater.from(context);
      imageLoader =
          ImageCache.getInstance(context);
      resources =
          context.getResources();
      files = resources.getStringArray(fileArrayRes);
      this.itemWidth = itemWidth;
      this.clickListener = clickListener;
    }

    @Override
    public final int getItemCount() {
      return files.length;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(
        ViewGroup parent, int viewType) {
      // attachToRoot is false because RecyclerView attaches the returned view itself.
      View
          view =
          LayoutInflater.from(parent.getContext())
              .inflate(R.layout.index_grid_entry, parent,
                  false);

      return new PhotoViewHolder(view, itemWidth,
          clickListener);
    }

    @Override
    public final void onBindViewHolder(
        RecyclerView.ViewHolder holder, int position) {
      PhotoViewHolder vh = (PhotoViewHolder) holder;
      if (vh != null) {
        if (vh.thumbnail != null) {
          String
              imageBase =
              "Gallery188838/gallery_885812_714959_188838/";
          // Asset-relative path; for an entry "a.jpg" this gives the base folder followed by
          // "a.jpg".
          String
              url =
              imageBase + files[position];

          ThumbnailLoadTarget loadCallback =
              new ThumbnailLoadTarget(vh.thumbnail, url);

          // The tag marks which URL this view is waiting for; it is cleared below when a cached
          // drawable is applied directly.
          vh.thumbnail.setTag(url);
          BitmapDrawable
              drawable =
              imageLoader
                  .loadDrawable(url, loadCallback);

          // A cached drawable is shown at once; otherwise the callback fills it in later.
          if (drawable != null) {
            vh.thumbnail.setImageDrawable(drawable);
            vh.thumbnail.setTag(null);
          }
        }
      }
    }

    /**
     * Static, so it reaches the outer class's static canShare and canWallpaper flags but no
     * activity instance.
     */
    public static final class PhotoViewHolder
        extends RecyclerView.ViewHolder
        implements View.OnClickListener,
        View.OnCreateContextMenuListener {
      ImageView thumbnail = null;

      private PhotoClickListener listener;

      public PhotoViewHolder(View itemView, int itemWidth,
          PhotoClickListener listener) {
        super(itemView);

        this.listener = listener;

        itemView.setOnClickListener(this);

        // The menu listener is attached only when at least one action exists, so a long press
        // never opens a menu holding just a header.
        if (canWallpaper || canShare) {
          itemView.setOnCreateContextMenuListener(this);
        }

        this.thumbnail = itemView.findViewById(R.id.thumbnail);

        if (this.thumbnail != null) {
          // Forces the thumbnail to a square of itemWidth on each side, matching the cell width
          // computed in onCreate.
          LinearLayout.LayoutParams
              layoutParams =
              new LinearLayout.LayoutParams(itemWidth,
                  itemWidth);
          this.thumbnail.setLayoutParams(layoutParams);
        }
      }

      @Override
      public final void onClick(View v) {
        if (listener != null) {
          // getAdapterPosition may return -1 (RecyclerView.NO_POSITION) while a layout update is
          // pending; the value goes to the listener as is.
          int position = this.getAdapterPosition();
          listener.onItemClick(position);
        }
      }

      @Override
      public final void onCreateContextMenu(ContextMenu menu,
          View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The position becomes the menu item id so onContextItemSelected can tell which photo was
        // pressed; group 1 means wallpaper and group 3 means share.
        int position = this.getAdapterPosition();

        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (canWallpaper) {
          menu.add(1, position, 0,
              R.string.photo_context_menu_wallpaper);
        }

        if (canShare) {
          menu.add(3, position, 0,
              R.string.photo_context_menu_share);
        }
      }
    }
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return navHelper.isParentReachable(this, "material");
  }

  private Uri resolveImageUri(int position, boolean forWallpaper) {
    String filePath = assetPath(position);

    Uri imageUri = null;

    if (filePath != "") {
      imageUri = Uri.parse(filePath);

      if (imageUri != null) {
        String pathSegment = imageUri.getLastPathSegment();

        String extension = pathSegment.substring(pathSegment.lastIndexOf("."));

        if (forWallpaper) {
          if (pathSegment == null || "".equals(pathSegment)) {
            pathSegment = "wallpaper";
            extension = ".jpg";
          } else {
            extension = pathSegment.substring(pathSegment.lastIndexOf("."));
            pathSegment = "wallpaper";
          }
        } else {
          if (pathSegment == null || "".equals(pathSegment)) {
            extension = ".jpg";
            pathSegment = "image";
          }
        }

        File picturesFolder = null;

        // getExternalStoragePublicDirectory exists from API level 8; older builds assemble the
        // same Pictures path by hand, and both branches end in the same subfolder.
        if (Build.VERSION.SDK_INT >= 8) {
          picturesFolder =
              new File(Environment.getExternalStoragePublicDirectory(
                  Environment.DIRECTORY_PICTURES), File.separator + "Soy Luna");
        } else {
          picturesFolder =
              new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" +
                  File.separator + "Soy Luna");
        }

        // Created on first use, parents included, so the copy below has a folder to write into.
        if (!picturesFolder.exists()) {
          picturesFolder.mkdirs();
        }

        String picturesPath = picturesFolder.getAbsolutePath();

        String outPath = null;

        if (picturesPath != null) {
          outPath = uniqueFileUrl(picturesPath, pathSegment, extension);
        }

        Uri outFileUri = null;
        File outFile = null;

        if (outPath != null) {
          outFileUri = Uri.parse(outPath);

          if (outFileUri != null) {
            outFile = new File(outFileUri.getPath());
          }
        }

        // On a copy failure the stack trace is printed, the partial copy deleted and no Uri
        // returned.
        if (outFile != null) {
          try {
            // AssetManager.openFd works only for assets stored uncompressed in the package;
            // otherwise it throws IOException and the catch removes the partial file.
            copyAsset(getResources().getAssets().openFd(filePath), outFile);

            // Asks the media scanner to index the copy so it shows in the media store; if the scan
            // has not added it yet, setAsWallpaper inserts the record itself.
            Intent intent =
                new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    outFileUri);
            sendBroadcast(intent);

          } catch (IOException e) {
            e.printStackTrace();
            outFile.delete();
            outFileUri = null;
          }
        }

        imageUri = outFileUri;
      }
    }

    return imageUri;
  }

  // Appends a counter to the name until no file of that name exists in the folder.
  private static String uniqueFileUrl(String dir, String name, String extension) {
    String url = name + extension;
    File tempFile = new File(dir, url);
    int counter = 0;
    while (tempFile.exists()) {
      url = name + ++counter + extension;
      tempFile = new File(dir, url);
    }
    return "file://" + dir + File.separator + url;
  }

  /**
   * Streams the asset into dstFile in 8 KB chunks. Any IOException is printed and rethrown so
   * resolveImageUri can delete the partial file, and the finally block closes whichever streams
   * were opened.
   */
  private static void copyAsset(AssetFileDescriptor srcFile, File dstFile)
      throws IOException {
    BufferedInputStream inStream = null;
    BufferedOutputStream outStream = null;

    try {
      byte[] buff = new byte[8192];
      int len;
      inStream = new BufferedInputStream(srcFile.createInputStream());
      outStream = new BufferedOutputStream(new FileOutputStream(dstFile));

      // read returns -1 at end of stream; writing only len bytes keeps stale data from a previous
      // chunk out of the last write.
      while ((len = inStream.read(buff)) != -1) {
        outStream.write(buff, 0, len);
      }
    } catch (IOException e) {
      e.printStackTrace();
      throw e;
    } finally {
      try {
        if (inStream != null) {
          inStream.close();
        }
        if (outStream != null) {
          outStream.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
        throw e;
      }
    }
  }

  /**
   * Returns base folder plus the file name listed at this position in the photo_files array, or ""
   * when that entry is empty. This array is separate from the photo_index_files
   * thumbnail array, so the two must list photos in the same order.
   */
  private String assetPath(int position) {
    String assetPath = "";
    final String
        baseAssetPath =
        "Gallery188838/gallery_885812_714959_188838/";

    Resources resources = getResources();

    final int fileArrayRes = R.array.Gallery188838_photo_files;
    String[] files = resources.getStringArray(fileArrayRes);

    // There is no bounds check, so a position past the end of the array throws
    // ArrayIndexOutOfBoundsException.
    if (!"".equals(files[position])) {
      assetPath = baseAssetPath + files[position];
    }

    return assetPath;
  }

  /**
   * Picks one of two routes. From API 9, or when WallpaperCompat.useChooser() is true, the asset
   * is copied out, matched or added in the media store and handed to a "set as" chooser. Otherwise
   * the asset bytes go straight to WallpaperManager.setStream. It returns quietly when wallpaper
   * is turned off or the asset entry is empty.
   */
  private void setAsWallpaper(int position) {

    if (!canWallpaper) {
      return;
    }

    int apiLevel = Build.VERSION.SDK_INT;

    if (apiLevel >= 9 || WallpaperCompat.useChooser()) {

      if (!canWallpaper) {
        return;
      }

      String filePath = assetPath(position);

      if (filePath == "") {
        return;
      }

      // canWallpaper is known true here, so the copy is named "wallpaper" plus the asset's
      // extension.
      Uri wallpaperUri = resolveImageUri(position, canWallpaper);

      if (wallpaperUri == null) {
        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
        return;
      }

      File imageFile = new File(wallpaperUri.getPath());

      String imagePathStr = imageFile.getAbsolutePath();

      ContentResolver contentResolver = getContentResolver();

      String[] imageProjection = {
          MediaStore.Images.Media._ID
      };
      Uri
          imageMediaUri =
          MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
      // Matches the media-store row whose DATA column equals the copy's exact path; a found id
      // such as 42 yields EXTERNAL_CONTENT_URI followed by "/42".
      String imageSelection = MediaStore.Images.Media.DATA + "=? ";
      String[] imageSelectionArgs = {
          imagePathStr
      };

      Cursor
          foundImageCursor =
          contentResolver.query(imageMediaUri, imageProjection,
              imageSelection, imageSelectionArgs, null);

      Uri foundImageUri = null;

      if (foundImageCursor != null && foundImageCursor.moveToFirst()) {
        int idColumnIndex = foundImageCursor.getColumnIndex(MediaStore.Images.Media._ID);
        int imageId = foundImageCursor.getInt(idColumnIndex);

        foundImageUri = Uri.withAppendedPath(imageMediaUri, String.valueOf(imageId));
      } else {
        // When no record exists yet, one is inserted pointing at the copied file; if the file is
        // missing, foundImageUri stays null and no chooser is shown.
        if (imageFile.exists()) {
          ContentValues imageValues = new ContentValues();
          imageValues.put(MediaStore.Images.Media.DATA, imagePathStr);

          foundImageUri = contentResolver.insert(imageMediaUri, imageValues);
        }
      }

      // The cursor is closed on both the found and the insert paths before the chooser starts.
      if (foundImageCursor != null) {
        foundImageCursor.close();
      }

      if (foundImageUri != null) {

        // ACTION_ATTACH_DATA with an image type is the platform's "set as" request; the grant
        // flags let the app the user picks read the content Uri.
        Intent setWallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
        setWallpaperIntent.setDataAndType(foundImageUri, "image/*");
        setWallpaperIntent.putExtra("mimeType", "image/*");
        setWallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        final Intent
            wallpaperChooser =
            Intent.createChooser(setWallpaperIntent,
                getString(R.string.set_as_chooser_title));

        // NEW_TASK lets the chooser start as its own task.
        wallpaperChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        String activityTitle = getActivityTitleForAnalytics();

        try {
          startActivity(wallpaperChooser);
        } catch (ActivityNotFoundException e) {

          // Reached when no activity handles the chooser; the compat fallback, when present, takes
          // over and nothing else runs.
          if (WallpaperCompat.hasFallback()) {
            WallpaperCompat.openFallback(this);
            return;
          }

          // No app handles "set as"; apply the asset as wallpaper directly.
          try {
            if (filePath != "") {

              try {
                // Raised before writing so the WALLPAPER_CHANGED receiver shows its success toast
                // for this change.
                wallpaperPending = true;

                InputStream istr = getResources().getAssets().open(filePath);
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);

                try {
                  wallpaperManager.setStream(istr);
                } finally {
                  istr.close();
                }

                activityTitle = getActivityTitleForAnalytics();

                return;
              } catch (IOException streamError) {
                // Reset on failure so a later wallpaper change made elsewhere does not produce a
                // false success toast.
                wallpaperPending = false;

                Toast.makeText(this,
                    R.string.failed_to_set_wallpaper,
                    Toast.LENGTH_LONG).show();
              }
            }
          } catch (NullPointerException ignored) {
            return;
          }
        }
      }

    } else {

      // Same direct WallpaperManager write as the fallback above, used when the chooser route does
      // not apply.
      String filePath = assetPath(position);

      if (filePath == "") {
        return;
      }

      try {
        wallpaperPending = true;

        InputStream istr = getResources().getAssets().open(filePath);
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);

        try {
          wallpaperManager.setStream(istr);
        } finally {
          istr.close();
        }

        String activityTitle = getActivityTitleForAnalytics();

        return;
      } catch (IOException e) {
        wallpaperPending = false;

        Toast.makeText(this,
            R.string.failed_to_set_wallpaper,
            Toast.LENGTH_LONG).show();
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Gallery188838_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Photo Index";
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.photo_index_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    // Registered here and unregistered in onDestroy; the two calls must stay paired, because
    // unregistering a receiver that was never registered throws IllegalArgumentException.
    IntentFilter wallpaperIntentFilter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
    registerReceiver(wallpaperReceiver, wallpaperIntentFilter);

    if (displayMode == -1) {
      displayMode = StringHelper.resolveDisplayMode(this);
    }

    final int titleId = R.string.Gallery188838_activity_title;
    setToolbarTitle(titleId);

    recyclerView = findViewById(R.id.recycler);

    if (recyclerView != null) {
      // Display width and height in pixels drive the cell size below.
      WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();

      // Square cells: at least three per row, stretched to fill the width.
      itemSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
      // Traced values: 1080x1920 gives itemSize min(360, 640) = 360 and 3 columns of 360. For
      // 1000x1920, 333 divides 1000 into 3.003, so the count rounds up to 4 and the cells become
      // 250. For 1920x1080, 360 gives 5.33, rounded up to 6 columns of 320.
      spanCount = display.getWidth() / itemSize;
      if (spanCount < (double) display.getWidth() / itemSize) {
        spanCount += 1;
      }
      itemSize = display.getWidth() / spanCount;

      recyclerView.setHasFixedSize(true);
      // default sits before case 0 and falls into it, so any unknown layoutType gets the linear
      // list.
      switch (layoutType) {
        default:
        case 0:
          layoutManager = new LinearLayoutManager(this);
          break;
        case 1:
          layoutManager = new GridLayoutManager(this, spanCount);
          break;
      }
      recyclerView.setLayoutManager(layoutManager);
      adapter = new PhotoAdapter(this, itemSize, this);
      // Cell spacing is added only in grid mode.
      if (layoutType == 1) {
        recyclerView.addItemDecoration(new SpacingItemDecoration(this, 4f));
      }
      recyclerView.setAdapter(adapter);

    }

    // The ad is requested into this layout here and requested again in onDelayedAdLoad.
    LinearLayout adLayout = findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, adLayout);

  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    unregisterReceiver(wallpaperReceiver);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String[] permissions, int[] grantResults) {
    // Only the storage request is handled here; on grant the wallpaper flow resumes with the
    // remembered position. Denial, or an empty grantResults from an interrupted request, leaves it
    // dropped.
    switch (requestCode) {
      case PERMISSION_REQUEST_STORAGE: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          setAsWallpaper(selectedPosition);

        }
        break;
      }

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
  }

  /**
   * The item id holds the adapter position set in onCreateContextMenu; -1 and unknown groups go to
   * the superclass. Group 2 is consumed without any action.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {

    Intent intent = null;

    boolean handled = true;
    final int position = item.getItemId();
    if (position != -1) {

      switch (item.getGroupId()) {
        case 1:
          if (canWallpaper) {

            // Stored before any prompt so the dialog's callback and onRequestPermissionsResult can
            // finish the request for the same photo.
            pendingAction =
                PERMISSION_REQUEST_STORAGE;
            selectedPosition = position;

            if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
              // The rationale dialog appears only when the system asks for it; OK asks for the
              // permission and Cancel drops the request. Both branches return true and leave the
              // wallpaper to the permission callback.
              if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                  android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                  public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                      case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Gallery188838.this,
                            new String[] {
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                            },
                            pendingAction);
                        break;
                      case DialogInterface.BUTTON_NEGATIVE:
                        break;
                    }
                  }
                };

                new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, listener)
                    .create().show();
                return true;
              } else {
                ActivityCompat.requestPermissions(this,
                    new String[] {
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    PERMISSION_REQUEST_STORAGE);
                return true;
              }
            }

            // Reached only when the permission was already granted, so the wallpaper is set right
            // away.
            setAsWallpaper(selectedPosition);
          }
          break;
        case 2:
          break;
        case 3:
          if (canShare) {
            intent = shareIntent(position);
          }
          if (intent != null) {
            startActivity(intent);
          }
          break;
        default:
          handled = super.onContextItemSelected(item);
          break;
      }

    } else {
      handled = super.onContextItemSelected(item);
    }

    return handled;
  }

  /**
   * Builds an ACTION_SEND chooser for the photo at position, or returns null when sharing is off
   * or the asset entry is empty.
   */
  private Intent shareIntent(int position) {
    Intent result = null;

    if (canShare) {
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("image/jpeg");

      String fileUrl = assetPath(position);

      if (fileUrl != "") {
        // The stream Uri is the provider authority followed by the asset-relative path, so the
        // photo is served from the package through that content provider instead of being copied
        // to storage.
        shareIntent.putExtra(Intent.EXTRA_STREAM,
            Uri.parse("content://com.dorsalio.mdfsdas.sarewe.provider.FileAssetProvider/" + fileUrl));
        result =
            Intent.createChooser(shareIntent,
                getString(R.string.share_using));
      }
    }

    return result;
  }

  /**
   * Opens the detail screen by class name, passing the tapped index as "index_position"; CLEAR_TOP
   * reuses an existing instance in the task. If the class cannot be found, the tap does nothing.
   */
  @Override
  public final void onItemClick(int index) {

    String className = "com.dorsalio.mdfsdas.sarewe.Gallery188838_Content";

    try {
      Class targetClass = Class.forName(className);

      Intent intent = new Intent(this, targetClass);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("index_position", index);

      ActivityLauncher.start(this, intent);
    } catch (ClassNotFoundException e) {

    }
  }

}
