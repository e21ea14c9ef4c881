/*
 * Manages a cache of downloaded audio files as an Android service. For each named cache file it
 * keeps an AudioCacheMap of items, starts FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater with intents, and hears their results through four inner receivers on the
 * local broadcast manager. Those receivers update cacheMap, re-announce outcomes under the
 * service's own AudioCache broadcast actions, and count active downloads; the service stays in the
 * foreground with one shared notification until that count returns to zero. Maps are also kept in
 * a static registry keyed by file name, and the savingFile and loadingFile guards keep one save
 * and one load per name running at a time. onCreate prepares the broadcast manager, notification
 * channel and receivers that everything else relies on, and setCurrentFile should name a file
 * before downloads start so each download intent carries its cache file.
 */
package com.dorsalio.mdfsdas.sarewe;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * The four receivers are created and registered in onCreate, each only while its field is
     * null, and are unregistered and nulled in onDestroy, so a receiver is never registered twice
     * on one instance.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Holds the URIs whose download this service started or saw start. The set is created lazily
     * and set back to null whenever it becomes empty, so lookups go through isPending rather than
     * touching the set directly.
     */
    private Set<String> pendingDownloads;
    /**
     * Outside listener. internalStatusListener calls it after its own bookkeeping and broadcast,
     * and skips it while it is null.
     */
    private AudioCacheApi.StatusListener statusListener;
    /**
     * Receives delete results from the map. A successful delete becomes a DELETED broadcast that
     * carries the error argument in the path slot; a failed one becomes an ERROR broadcast whose
     * message embeds the error text.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onFileDeleted(String path, String error, boolean deleted) {
            if (deleted) {
                broadcastDeleted(path, error);
            } else {
                broadcastErrorMessage(path, getString(R.string.unable_to_delete_file, error));
            }
        }
    };
    /**
     * Starts as an unnamed map with no status listener. onCreate attaches internalStatusListener,
     * and setCurrentFile later replaces this map or merges it into another once a cache file name
     * is known.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Names the cache file whose entries cacheMap holds. The empty string means no file has been
     * chosen yet, and setCurrentFile treats that as the case where the unnamed map's entries join
     * the first file's map.
     */
    private String currentFile = "";
    /**
     * Names the cache file being written by the saver service. startSaver refuses a second save of
     * the same name until the saver receiver clears this on SAVED, CANCELLED or ERROR.
     */
    private String savingFile;
    /**
     * Acts as the same guard for the loader service: loadFile skips a name equal to this, and the
     * loader receiver clears it when the matching load ends.
     */
    private String loadingFile;
    /**
     * Names a file to load once the running save ends. The saver receiver loads it, and loadFile
     * clears it when that name gets loaded.
     */
    private String nextFile = "";

    /**
     * Counts downloads started by downloadItem that have not yet reported an end. While it is
     * above zero the service stays in the foreground, and every decrement clamps it at zero so it
     * does not go negative.
     */
    private int activeDownloads;
    /**
     * Compared with lastSavedTime to decide whether cacheMap needs saving. It is bumped on each
     * status change and on each finished load or merge.
     */
    private long lastModifiedTime;
    private long lastSavedTime;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    LocalBroadcastManager localBroadcastManager;

    /**
     * Static registry shared by every instance and keyed by cache file name; it is a
     * ConcurrentHashMap created on the first put. Saver intents carry only a file name, so
     * startSaver registers the map here before starting the saver.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Ignores null or empty names. A null cache removes the name instead of storing null, which a
     * ConcurrentHashMap would reject with a NullPointerException.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the first putCache, and for a name that was
     * never registered or has since been removed.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0 && caches != null) {
            cache = caches.get(filename);
        }
        return cache;
    }

    /**
     * Every status change marks the cache as modified, so hasUnsavedChanges becomes true. The
     * change then goes out as a STATUS_CHANGE local broadcast before the outside listener hears of
     * it.
     */
    private AudioCacheApi.StatusListener internalStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String file, CacheItem.Status status) {
            lastModifiedTime = System.currentTimeMillis();
            broadcastStatus(file, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(file, status);
            }
        }
    };

    /**
     * Receivers get the status as its enum constant name, for example READY, with the URI in the
     * FILE extra.
     */
    private void broadcastStatus(String forFile, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.dorsalio.mdfsdas.sarewe.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.STATUS", status.name());
        intent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.FILE", forFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * filename must not be null, since its length is read first. An empty name does nothing, and
     * the name already current returns at once.
     */
    public final void setCurrentFile(final String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile))
                    return;
                // A file was already chosen, so the old map is registered and saved under its old
                // name. The switch passes false, which keeps the old entries with the old file
                // instead of merging them into the new one.
                if (currentFile != null && currentFile.length() > 0) {
                    putCache(currentFile, cacheMap);
                    saveCache(currentFile);
                    switchToFile(filename, false);
                    return;
                }
            }
            // Reached when no file was chosen yet or cacheMap is null. Passing true lets entries
            // collected before any file was chosen join the new file's map.
            switchToFile(filename, true);
        }
    }

    private void switchToFile(final String newFilename, final boolean currentWasNull) {
        // A registered map is reused as it stands. Otherwise an empty map is registered at once
        // and the loader is asked to fill it from disk; its LOADED broadcast arrives later in
        // AudioCacheLoaderReceiver.
        AudioCacheMap newCache = getCache(newFilename);
        if (newCache == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = internalStatusListener;
            putCache(newFilename, cacheMap);
            loadFile(newFilename);
        }
        else {
            // Listeners are reattached because onDestroy detaches them from a map that can outlive
            // the service in the static registry.
            newCache.mapListener = mapListener;
            newCache.statusListener = internalStatusListener;
            // The identity check keeps a map from merging into itself, and the merge happens only
            // on the first switch, away from the unnamed map.
            if (currentWasNull && cacheMap != null && newCache != cacheMap) {
                newCache.merge(cacheMap);
            }
            cacheMap = newCache;
        }
        currentFile = newFilename;
    }

    /**
     * Skips a name whose load is already running. A different name replaces loadingFile, so only
     * the newest load's end clears the guard.
     */
    final void loadFile(String name) {
        if (name != null && name.length() > 0 && !name.equals(loadingFile)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.FILENAME", name);
            loadingFile = name;
            startService(intent);
            // Clearing nextFile here keeps the saver receiver from loading the same file a second
            // time.
            if (name.equals(nextFile))
                nextFile = "";
        }
    }

    /**
     * Starts a loader with MERGE_AND_DELETE, and its LOADED result is handled by mergeAudioCaches.
     * Names flagged in shared preferences by markNotFound are skipped, and so is the current file.
     * filename must not be null.
     */
    public final void loadIfNotFound(final String filename) {
        if (filename.length() > 0) {
            boolean markedNotFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null)
                    markedNotFound = prefs.getBoolean("notfound_" + filename, false);
            }
            if (!markedNotFound && !filename.equals(currentFile)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.FILENAME", filename);
                intent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Flags the name so that later loadIfNotFound calls skip it. apply updates the in-memory
     * preferences at once and writes to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Example: a status change at time 5000 after a save acknowledged at 4000 gives true. The next
     * SAVED broadcast sets lastSavedTime to a later time, and the result stays false until the
     * next change.
     */
    private boolean hasUnsavedChanges() {
        return lastModifiedTime > lastSavedTime;
    }

    /**
     * Called when the last active download ends and from onDestroy. It saves under currentFile,
     * which startSaver ignores while that name is empty.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * One builder is kept and reused, so text and progress set for one download stay on it until a
     * later call overwrites them. The "audio_cache" id must match the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current cacheMap whatever name is passed, so the name should be the one that map
     * belongs to.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Skips a null map, an empty name, or a name whose save is still running. The map is
     * registered under the name first because the saver intent carries only the name. A service
     * started through startForegroundService on Android 8 and later must call startForeground soon
     * after it starts.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null
                && !filename.equals(savingFile)) {
            Intent audioCacheSaverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            putCache(filename, cache);
            audioCacheSaverIntent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.FILENAME", filename);
            savingFile = filename;
            ContextCompat.startForegroundService(AudioCacheService.this, audioCacheSaverIntent);
        }
    }

    /**
     * A URI is kept once however often it is added, since a set ignores repeats.
     */
    private void trackDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Gives false for a null URI and whenever the set has been emptied and dropped.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    public final boolean queueDownload(String fromUri) {
        return downloadItem(fromUri, false, false, null);
    }

    /**
     * Returns true when the item is already pending, already on disk, or queued now, and false
     * when there is no network, no map or no URI. Each download started counts one active download
     * and enters the foreground state; the count drops when a pending or current-file download
     * later ends.
     */
    public final boolean downloadItem(final String fromUri, final boolean overwrite, final boolean autoPlay, PendingIntent pendingIntent) {
        // A URI already in flight returns true without starting a second download or adding a
        // second count.
        if (isPending(fromUri))
            return true;
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // The downloaded flag alone is not enough: the file must still exist. If it does not,
            // the item falls through and is downloaded again under a freshly generated file name.
            if (!overwrite && cacheMap.isDownloaded(fromUri)) {
                String destPath = cacheMap.getPath(fromUri);
                if ((new File(destPath)).exists()) {
                    // File already in cache
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    // Items already present are answered with ALREADY_IN_CACHE instead of
                    // DOWNLOADED, and they leave activeDownloads and the foreground state
                    // untouched.
                    Intent alreadyInCacheIntent = new Intent();
                    alreadyInCacheIntent.setAction("com.dorsalio.mdfsdas.sarewe.AudioCache.broadcast.ALREADY_IN_CACHE");
                    alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    alreadyInCacheIntent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.FROM_URI", fromUri);
                    alreadyInCacheIntent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.TO_PATH", destPath);
                    localBroadcastManager.sendBroadcast(alreadyInCacheIntent);
                    return true;
                }
            }
            // When NetworkUtils.canDownload reports false, nothing is queued, the status stays as
            // it was and the method returns false.
            if (NetworkUtils.canDownload()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                (new File(cacheMap.getDirectory())).mkdirs();
                // A new file name is generated and stored before the intent is built, so getPath
                // below returns the path the downloader is told to write.
                String cacheName = cacheMap.createFileName(fromUri);
                cacheMap.setFileName(fromUri, cacheName);
                // Start the downloader service
                Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloadIntent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.TO_PATH", cacheMap.getPath(fromUri));
                downloadIntent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.AUTOPLAY", autoPlay);
                // The cache file name travels with the download so FileDownloaderReceiver can tell
                // whether the result belongs to the current map or must be routed to
                // AudioCacheUpdater for another file.
                downloadIntent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null)
                    downloadIntent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.AUTOPLAY_INTENT", pendingIntent);

                downloadIntent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<String>();
                unacceptableTypes.add("text/html");
                downloadIntent.putStringArrayListExtra(
                        "com.dorsalio.mdfsdas.sarewe.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableTypes);
                Notification notification = (getNotificationBuilder()
                        .setContentText(""))
                        .build();
                // The counter rises before startForeground, and every download refreshes the same
                // notification id, so several downloads share one notification. Example: two calls
                // give a count of 2, and the foreground state ends only after both have reported
                // an end.
                ++activeDownloads;
                startForeground(R.id.audio_download_notification, notification);
                startService(downloadIntent);
                // From here isPending is true for this URI until a DOWNLOADED, CANCELLED or ERROR
                // broadcast, or an updater reply, releases it.
                trackDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Re-announces a finished download to the app under the service's own action, with the source
     * URI and the local path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dorsalio.mdfsdas.sarewe.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.FROM_URI", fromUri);
        intent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a generic error with an empty FILE extra and no message. It is used when the source
     * event carried no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dorsalio.mdfsdas.sarewe.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for deletion failures and for downloader errors that carry a message. The FILE extra
     * holds the URI concerned.
     */
    final void broadcastErrorMessage(String filename, String msg) {
        Intent intent = new Intent();
        intent.setAction("com.dorsalio.mdfsdas.sarewe.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dorsalio.mdfsdas.sarewe.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.FROM_URI", fromUri);
        intent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dorsalio.mdfsdas.sarewe.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by the saver and loader receivers, so the FILENAME extra names a cache file, not an
     * item.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dorsalio.mdfsdas.sarewe.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first because every broadcast helper and each receiver registration below goes
        // through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8. The id must equal the one in
        // getNotificationBuilder, and low importance with lights, vibration, badge and lockscreen
        // display turned off keeps the ongoing download notice quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A map equal to the AudioCacheMap.EMPTY constant is replaced by a new map, just as null
        // is.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // The field initializer builds the map without a status listener. Without this line,
        // status changes would neither mark the cache as modified nor be broadcast.
        cacheMap.statusListener = internalStatusListener;
        // Subscribes to the downloader's five broadcast actions, and FileDownloaderReceiver
        // handles all five.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorsalio.mdfsdas.sarewe.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dorsalio.mdfsdas.sarewe.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dorsalio.mdfsdas.sarewe.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dorsalio.mdfsdas.sarewe.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dorsalio.mdfsdas.sarewe.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        // Saver, loader and updater results also come back as local broadcasts. The loader and
        // saver registrations reset their guards to the empty string.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorsalio.mdfsdas.sarewe.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dorsalio.mdfsdas.sarewe.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dorsalio.mdfsdas.sarewe.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorsalio.mdfsdas.sarewe.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dorsalio.mdfsdas.sarewe.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dorsalio.mdfsdas.sarewe.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dorsalio.mdfsdas.sarewe.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorsalio.mdfsdas.sarewe.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dorsalio.mdfsdas.sarewe.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dorsalio.mdfsdas.sarewe.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both intent and its action must be non-null. START_NOT_STICKY below means the system
        // does not restart the service with a null intent after killing it.
        final String action = intent.getAction();
        // START and SET_ITEM do nothing beyond the start itself, which keeps the started service
        // running until it is stopped.
        if (action.equals("com.dorsalio.mdfsdas.sarewe.AudioCache.action.START")) {
        } else if (action.equals("com.dorsalio.mdfsdas.sarewe.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.dorsalio.mdfsdas.sarewe.extra.FILENAME");
            // An omitted or empty FILENAME falls back to currentFile. If both are empty, the name
            // stays empty or null and startSaver does nothing.
            if (filename == null || filename.length() == 0)
                if (currentFile != null && currentFile.length() > 0)
                    filename = currentFile;
            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // acknowledged save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.dorsalio.mdfsdas.sarewe.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.dorsalio.mdfsdas.sarewe.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.dorsalio.mdfsdas.sarewe.extra.FILENAME");
            // Uses the same fallback; loadFile ignores an empty or null name and a name that is
            // already loading.
            if (filename == null || filename.length() == 0)
                if (currentFile != null && currentFile.length() > 0)
                    filename = currentFile;
            loadFile(filename);
        } else if (action.equals("com.dorsalio.mdfsdas.sarewe.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.dorsalio.mdfsdas.sarewe.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.dorsalio.mdfsdas.sarewe.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dorsalio.mdfsdas.sarewe.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.dorsalio.mdfsdas.sarewe.extra.AUTOPLAY", false);
            // The pending intent is passed through to the downloader, and FileDownloaderReceiver
            // fires it once the file is in place.
            PendingIntent pendingIntent = intent.getParcelableExtra("com.dorsalio.mdfsdas.sarewe.extra.AUTOPLAY_INTENT");
            downloadItem(fromUri, overwrite, autoPlay, pendingIntent);
        } else if (action.equals("com.dorsalio.mdfsdas.sarewe.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.dorsalio.mdfsdas.sarewe.extra.FROM_URI");
            // The boolean result is dropped here. The app learns the outcome from DELETED or ERROR
            // broadcasts.
            deleteItem(fromUri);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so no downloader, saver or loader result reaches the service while
        // it tears down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The final save starts after the saver receiver is gone, so its SAVED reply is not heard
        // here and lastSavedTime is not updated.
        saveIfChanged();
        // The map may stay in the static registry, so its listeners are detached to stop it
        // calling into this service. switchToFile and the loader receiver attach them again.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        // From here the public query methods return their empty defaults.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all
        // clients had unbound.
        return true;
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request, and nothing else changes here.
     * Status, pending set and count are updated when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.dorsalio.mdfsdas.sarewe.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.FROM_URI", fromUri);
                intent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns false when there is no map or URI, when NetworkUtils.canDownload is false, or when
     * the item is not flagged downloaded. Otherwise it returns true, even when the path is empty
     * and nothing changes.
     */
    public final boolean deleteItem(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkUtils.canDownload()) {
                if (cacheMap.isDownloaded(fromUri)) {
                    final String path = cacheMap.getPath(fromUri);
                    if (path != null && path.length() > 0) {
                        // The file is removed on a DeleteFileTask, and its callback updates the
                        // map and broadcasts only after the task reports back. The true returned
                        // here therefore means only that deletion has begun.
                        if ((new File(path)).exists()) {
                            DeleteFileTask.DeleteCallback callback = new DeleteFileTask.DeleteCallback() {
                                @Override
                                public final void onDeleted(boolean deleted) {
                                    if (deleted) {
                                        cacheMap.setDownloaded(fromUri, false);
                                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            };
                            DeleteFileTask deleteTask = new DeleteFileTask(callback);
                            deleteTask.execute(path);
                            return true;
                        } else {
                            // No file to delete
                            cacheMap.setDownloaded(fromUri, false);
                            // A stale flag is cleared and the status reset with no DELETED
                            // broadcast, since there is no file to report.
                            cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final CacheItem getCacheItem(String fromUri) {
        // Falls back to CacheItem.empty() once onDestroy has nulled the map.
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean isCached(String fromUri) {
        // isCached means the map has an entry for the URI. isInCache below means the entry is
        // flagged downloaded, with no check that the file still exists.
        if (cacheMap != null) {
            return cacheMap.contains(fromUri);
        }
        return false;
    }

    @Override
    public final boolean isInCache(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(fromUri);
        }
        return false;
    }

    @Override
    public final String getItemPath(String fromUri) {
        // Returns an empty string, not null, when there is no map.
        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        }
        return "";
    }

    @Override
    public final void setItemState(String fromUri, CacheItem.Status state) {
        // These setters pass straight to the map and do nothing while it is null.
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, state);
        }
    }

    @Override
    public final void setItemProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void setItemFlag(String fromUri, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, downloaded);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Turns FileDownloader broadcasts into map updates, app broadcasts and changes to the
     * foreground count. An event counts as relevant when it names the current cache file or when
     * the current map already knows its URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String filename = intent.getStringExtra("com.dorsalio.mdfsdas.sarewe.extra.AUDIO_CACHE_FILENAME");
            // A download started under an earlier cache file carries that file's name, so it is
            // not treated as belonging to the current file.
            boolean forCurrentFile = filename != null && filename.equals(currentFile);
            if ("com.dorsalio.mdfsdas.sarewe.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.dorsalio.mdfsdas.sarewe.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The URI is tracked here too, so an end reported for a download the service
                    // did not count still goes through the pending branch. The zero clamp keeps
                    // the count from going negative in that case.
                    if (forCurrentFile || cacheMap.contains(fromUri)) {
                        String destPath = intent.getStringExtra("com.dorsalio.mdfsdas.sarewe.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        trackDownload(fromUri);
                        // Notify the application
                        Intent downloadingItemIntent = new Intent();
                        downloadingItemIntent.setAction("com.dorsalio.mdfsdas.sarewe.AudioCache.broadcast.DOWNLOADING");
                        downloadingItemIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingItemIntent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.FROM_URI", fromUri);
                        downloadingItemIntent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.TO_PATH", destPath);
                        localBroadcastManager.sendBroadcast(downloadingItemIntent);
                    }
                }
            }
            if ("com.dorsalio.mdfsdas.sarewe.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dorsalio.mdfsdas.sarewe.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Both branches below can run. A URI the current map knows is updated here
                    // even when its download belongs to another file, and that other file is still
                    // sent to the updater.
                    final boolean isBeingTracked = forCurrentFile || cacheMap.contains(fromUri);
                    if (isBeingTracked) {
                        String destPath = intent.getStringExtra("com.dorsalio.mdfsdas.sarewe.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.dorsalio.mdfsdas.sarewe.extra.AUTOPLAY", false);
                        // The pending intent fires only when AUTOPLAY is set, and a PendingIntent
                        // that was cancelled is ignored.
                        if (autoPlay) {
                            final PendingIntent pendingIntent = intent.getParcelableExtra("com.dorsalio.mdfsdas.sarewe.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Nothing to do
                                }
                            }
                        }
                        // Read before the URI leaves the pending set, because isPending would be
                        // false afterwards.
                        boolean notifyDownloadCompletion = forCurrentFile || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, destPath);
                        // Example: with three downloads running, the count drops to 2 and the
                        // notification stays. When it reaches 0, the map is saved if it changed,
                        // and the notification is removed along with the foreground state.
                        if (notifyDownloadCompletion) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Routing needs the file name, URI and path all non-empty. Otherwise the other
                    // cache file never records the download.
                    if (!forCurrentFile) {
                        // The download belongs to another cache file: let the updater record it there
                        String path = intent.getStringExtra("com.dorsalio.mdfsdas.sarewe.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && path != null && !path.isEmpty()) {
                            Intent intentRoute = new Intent("com.dorsalio.mdfsdas.sarewe.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                intentRoute.putExtras(intent.getExtras());
                            // The original extras, AUTOPLAY and the autoplay intent among them,
                            // are copied first. AudioCacheUpdaterReceiver reads those two from the
                            // updater's SAVED reply.
                            intentRoute.putExtra("com.dorsalio.mdfsdas.sarewe.extra.AUDIO_CACHE_FILENAME", filename);
                            intentRoute.putExtra("com.dorsalio.mdfsdas.sarewe.extra.KEY", fromUri);
                            intentRoute.putExtra("com.dorsalio.mdfsdas.sarewe.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, intentRoute);
                        }
                    }
                }
            }
            // Progress only updates the notification; the map is not touched.
            if ("com.dorsalio.mdfsdas.sarewe.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.dorsalio.mdfsdas.sarewe.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || cacheMap.contains(fromUri)) {
                        long progress = intent.getLongExtra("com.dorsalio.mdfsdas.sarewe.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.dorsalio.mdfsdas.sarewe.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.dorsalio.mdfsdas.sarewe.extra.TO_PATH");
                        String displayName = "";
                        if (filePath != null) {
                            // The display name is the part after the last slash, or after the last
                            // backslash when there is no slash. For example, "/files/audio/a1.mp3"
                            // gives "a1.mp3", and a path with neither separator is shown whole.
                            int pos = filePath.lastIndexOf('/');
                            if (pos < 0)
                                pos = filePath.lastIndexOf('\\');
                            displayName = filePath;
                            if (pos >= 0)
                                displayName = filePath.substring(pos + 1);
                        }
                        // Byte counts are cast to int for setProgress, and missing extras default
                        // to 0.
                        Notification notification = (getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) total, (int) progress, false))
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // A cancel marks a known URI as CANCELLED. The pending set and the count change only
            // for the current file or a pending URI.
            if ("com.dorsalio.mdfsdas.sarewe.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dorsalio.mdfsdas.sarewe.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        if (forCurrentFile || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.dorsalio.mdfsdas.sarewe.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dorsalio.mdfsdas.sarewe.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || cacheMap.contains(fromUri)) {
                        // The app gets the downloader's message when there is one and a generic
                        // ERROR otherwise. The URI and count are then released the same way as on
                        // a cancel.
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errMsg = intent.getStringExtra("com.dorsalio.mdfsdas.sarewe.extra.ERROR_MESSAGE");
                        if (errMsg != null && errMsg.length() > 0) {
                            broadcastErrorMessage(fromUri, errMsg);
                        } else
                            broadcastError();
                        if (forCurrentFile || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts only to results for the name in savingFile. Results for other names are ignored and
     * leave the guard in place.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dorsalio.mdfsdas.sarewe.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.dorsalio.mdfsdas.sarewe.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Only a successful save moves lastSavedTime. After CANCELLED or ERROR,
                    // hasUnsavedChanges stays true and the next saveIfChanged tries again.
                    lastSavedTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFile = "";
                    // Whatever the outcome, a queued next file is loaded once the save has ended;
                    // the two branches below repeat this.
                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
            if ("com.dorsalio.mdfsdas.sarewe.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dorsalio.mdfsdas.sarewe.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
            if ("com.dorsalio.mdfsdas.sarewe.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dorsalio.mdfsdas.sarewe.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
        }

        final void broadcastSaved(String filename) {
            Intent intent = new Intent();
            intent.setAction("com.dorsalio.mdfsdas.sarewe.AudioCache.broadcast.SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.FILENAME", filename);
            localBroadcastManager.sendBroadcast(intent);
        }

    }

    /**
     * Handles AudioCacheUpdater replies for downloads routed to another cache file. The current
     * map is not touched here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dorsalio.mdfsdas.sarewe.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dorsalio.mdfsdas.sarewe.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String destPath = intent.getStringExtra("com.dorsalio.mdfsdas.sarewe.extra.PATH");
                    final boolean autoPlay = intent.getBooleanExtra("com.dorsalio.mdfsdas.sarewe.extra.AUTOPLAY", false);
                    // The copied AUTOPLAY extras decide here whether the autoplay intent fires,
                    // and a cancelled PendingIntent is ignored.
                    if (autoPlay) {
                        final PendingIntent pendingIntent = intent.getParcelableExtra("com.dorsalio.mdfsdas.sarewe.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Nothing to do
                            }
                        }
                    }
                    // The direct remove runs only when isPending is true, which also means the set
                    // is not null.
                    if (isPending(fromUri)) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        // DOWNLOADED goes out whether or not the URI is pending; only a pending
                        // URI lowers the count.
                        broadcastDownloaded(fromUri, destPath);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else
                        broadcastDownloaded(fromUri, destPath);
                }
            }
            // Cancelled or failed updates send nothing to the app. They only release the URI and
            // lower the count.
            if ("com.dorsalio.mdfsdas.sarewe.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dorsalio.mdfsdas.sarewe.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.dorsalio.mdfsdas.sarewe.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dorsalio.mdfsdas.sarewe.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Handles loader results in two modes chosen by the MERGE_AND_DELETE extra: merging another
     * file into the current map, or finishing a normal load of the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dorsalio.mdfsdas.sarewe.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dorsalio.mdfsdas.sarewe.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.dorsalio.mdfsdas.sarewe.extra.MERGE_AND_DELETE", false);
                    // A merge counts as a change, so the combined map is saved by the next
                    // saveIfChanged.
                    if (mergeAndDelete) {
                        if (mergeAudioCaches(filename)) {
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // Mirrors switchToFile, except that the merge is always allowed: the map
                        // used while the load ran is merged into the loaded one.
                        AudioCacheMap newCache = getCache(filename);
                        if (newCache == null) {
                            cacheMap = new AudioCacheMap(mapListener);
                            cacheMap.statusListener = internalStatusListener;
                            putCache(filename, cacheMap);
                            loadFile(filename);
                        }
                        else {
                            newCache.mapListener = mapListener;
                            newCache.statusListener = internalStatusListener;
                            if (newCache != cacheMap && cacheMap != null)
                                newCache.merge(cacheMap);
                            cacheMap = newCache;
                        }
                        currentFile = filename;
                        if (filename.equals(nextFile))
                            nextFile = "";
                        // A finished load counts as a change, so the loaded map is written back by
                        // the next saveIfChanged.
                        lastModifiedTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            }
            // A cancel is announced and clears the guard only for the name in loadingFile.
            if ("com.dorsalio.mdfsdas.sarewe.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dorsalio.mdfsdas.sarewe.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            // In merge mode, a missing file is flagged so loadIfNotFound stops retrying it. A
            // normal load reports a generic error instead.
            if ("com.dorsalio.mdfsdas.sarewe.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.dorsalio.mdfsdas.sarewe.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dorsalio.mdfsdas.sarewe.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
            // Errors in merge mode are ignored and set no flag, so loadIfNotFound can try the same
            // file again later.
            if ("com.dorsalio.mdfsdas.sarewe.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dorsalio.mdfsdas.sarewe.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dorsalio.mdfsdas.sarewe.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                } else
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }

        // Merges a loaded cache file into the current one, then deletes the file and marks it as gone
        private boolean mergeAudioCaches(String logicalFileToMerge) {
            // Returns false for an empty name, for the current file's own name, or when nothing is
            // registered under the name. Otherwise it returns true once the switch is done, before
            // the deletion finishes.
            boolean result = false;
            if (logicalFileToMerge != null && logicalFileToMerge.length() > 0 && !logicalFileToMerge.equals(currentFile)) {
                AudioCacheMap cacheToMerge = getCache(logicalFileToMerge);
                if (cacheToMerge != null) {
                    cacheToMerge.mapListener = mapListener;
                    cacheToMerge.statusListener = internalStatusListener;
                    // The loaded map absorbs the current one, becomes the current map, and is
                    // registered under currentFile.
                    if (cacheToMerge != cacheMap && cacheMap != null)
                        cacheToMerge.merge(cacheMap);
                    cacheMap = cacheToMerge;
                    putCache(currentFile, cacheMap);
                    // The source is found by name in the app's private files directory. It is
                    // deleted in the background, and the result is not used.
                    File src = getFileStreamPath(logicalFileToMerge);
                    String fileToDelete = src.getAbsolutePath();
                    if (src.exists()) {
                        DeleteFileTask.DeleteCallback callback = new DeleteFileTask.DeleteCallback() {
                            @Override
                            public final void onDeleted(boolean deleted) {
                            }
                        };
                        DeleteFileTask deleteTask = new DeleteFileTask(callback);
                        deleteTask.execute(fileToDelete);
                    }
                    // The old name is flagged and dropped from the registry, so loadIfNotFound
                    // skips it and getCache no longer returns its map.
                    markNotFound(AudioCacheService.this, logicalFileToMerge);
                    if (caches != null) {
                        caches.remove(logicalFileToMerge);
                    }
                    result = true;
                }
            }
            return result;
        }

    }

}
