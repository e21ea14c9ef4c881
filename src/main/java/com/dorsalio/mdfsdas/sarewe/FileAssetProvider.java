/*
 * Maps a content URI's path onto the APK's assets and hands back a file descriptor for reading.
 * The MIME type comes from the URI's extension, queries return nothing, and every change operation
 * throws.
 */
package com.dorsalio.mdfsdas.sarewe;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves the app's asset files read-only to other apps:
 * content://com.dorsalio.mdfsdas.sarewe.provider.FileAssetProvider/ASSET_PATH opens that asset.
 */
public class FileAssetProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r", such as "w" or "rw", is refused as not found.
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("read-only: " + uri);
        }
        try {
            // Drops the leading slash, so the path /music/a.mp3 opens the asset music/a.mp3.
            // openFd only works for assets stored uncompressed in the APK, so a compressed asset
            // fails here and is reported as not found.
            return getContext().getAssets().openFd(uri.getPath().substring(1));
        } catch (IOException e) {
            throw new FileNotFoundException(uri + ": " + e.getMessage());
        }
    }

    @Override
    public String getType(Uri uri) {
        // A missing or unknown extension yields null.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
