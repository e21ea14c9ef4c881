package com.dorsalio.mdfsdas.sarewe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.LruCache;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes asset images on a worker thread and keeps them in a memory cache sized to an eighth of
 * the heap; one instance per process.
 */
public class ImageCache {
    /**
     * Guarded by the class lock in getInstance.
     */
    private static ImageCache instance;

    private final Context context;
    private final LruCache<String, BitmapDrawable> cache;
    private final Handler worker;
    private final Handler main = new Handler(Looper.getMainLooper());

    private ImageCache(Context context) {
        this.context = context;
        // Both the limit and sizeOf are in bytes, e.g. a 256 MB heap gives a 32 MB cache.
        cache = new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                return value.getBitmap().getByteCount();
            }
        };
        // One worker thread, so decodes run one at a time in the order they were posted.
        HandlerThread thread = new HandlerThread("ImageCache");
        thread.start();
        worker = new Handler(thread.getLooper());
    }

    public static synchronized ImageCache getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the process-wide instance never holds on to an
            // activity.
            instance = new ImageCache(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The cached drawable of this asset, or null when it is not cached yet: then it is decoded on
     * the worker and handed to the target on the main thread. An asset that cannot be read or
     * decoded is not handed on.
     */
    public BitmapDrawable loadDrawable(String assetPath, ThumbnailLoadTarget target) {
        BitmapDrawable cached = cache.get(assetPath);
        if (cached != null) {
            return cached;
        }
        // Each call made before the first decode of this path is cached posts its own decode, and
        // the later put replaces the earlier drawable.
        worker.post(() -> {
            Bitmap bitmap;
            try (InputStream in = context.getAssets().open(assetPath)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                return;
            }
            if (bitmap == null) {
                return;
            }
            BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
            cache.put(assetPath, drawable);
            // The target is only called on the main thread.
            main.post(() -> target.onLoaded(drawable));
        });
        return null;
    }
}
