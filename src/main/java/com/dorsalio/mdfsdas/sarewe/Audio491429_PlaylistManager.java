/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each result through local broadcasts. Each step records a PlaylistStatus both in the
 * instance and in shared preferences, so the static query methods can read the latest state
 * without a service instance. A LOAD puts the parsed playlist into the static currentPlaylist. An
 * EXPAND reads that playlist, rebuilds it from four string-array resources, replaces it and can
 * then save it, while a SAVE writes currentPlaylist to a file. A CANCEL intent is acted on in
 * onStartCommand, which flags the active loader or expander and stops the service.
 */
package com.dorsalio.mdfsdas.sarewe;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio491429_PlaylistManager extends IntentService {
    /**
     * Last status set by setStatus; volatile because the worker thread writes it and onDestroy
     * reads it on the main thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Static, so a playlist loaded by one service instance stays available to the next EXPAND or
     * SAVE and to getCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;
    /**
     * Loader of the most recent load or save; onStartCommand and onDestroy reach it from the main
     * thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    /**
     * Expander of the most recent EXPAND; if it is cancelled, a later LOAD also reports
     * CANCELLED_LOADING.
     */
    private volatile Playlist.PlaylistExpander expandTask;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL intent and checked on the worker thread after a load finishes and before an
     * expansion starts.
     */
    private volatile boolean cancelled;

    public Audio491429_PlaylistManager() {
        super("Audio491429_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD intent addressed to this service, with the max age given explicitly rather
     * than left to onHandleIntent's default.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent load = new Intent("com.dorsalio.mdfsdas.sarewe.Audio491429.PlaylistManager.action.LOAD", null, context,
                Audio491429_PlaylistManager.class);
        load.putExtra("com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.FILENAME", playlistFilename);
        // a max age of 0 disables the staleness check
        load.putExtra("com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return load;
    }

    /**
     * Loads the file synchronously and returns the playlist, or returns null with the reason left
     * in status: STALE, NOT_FOUND, ERROR_LOADING or CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        Playlist playlist = null;
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {
                // The time is taken before loading, so a slow load does not add to the measured
                // age.
                long start = System.currentTimeMillis();
                loadTask.load(this, filename);
                if (!loadTask.isCancelled() && !loadTask.isFailed()) {
                    long lastMod = loadTask.timestamp;
                    // Example: a start of 10,000 ms and a file timestamp of 4,000 ms give an age
                    // of 6,000 ms; with a max age of 5,000 the playlist is marked STALE and not
                    // returned.
                    long ageMillisec = start - lastMod;
                    // A negative age, where the timestamp is later than the start, also counts as
                    // stale whenever a positive max age is set.
                    if (maxAgeMillisec > 0 && (
                            ageMillisec < 0 || ageMillisec > maxAgeMillisec)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loadTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else {
                    setStatus(loadTask.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file gets its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; the preference file name and key must
     * match those used by setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences("com.dorsalio.mdfsdas.sarewe.Audio491429.PlaylistManager", 0);
        if (pref != null && pref.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored text names no PlaylistStatus
            // constant; setStatus always stores a constant's name().
            status = PlaylistStatus.valueOf(pref.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * This is the prefix of each action and broadcast string in this class; the extra keys use a
     * different prefix.
     */
    public static String getActionPrefix() {
        return "com.dorsalio.mdfsdas.sarewe.Audio491429.PlaylistManager.";
    }
    /**
     * Sets the playlist that the next EXPAND or SAVE intent works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Success ends in SAVED and a PLAYLIST_SAVED broadcast. A null playlist, a null or empty
     * filename, or an IOException ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            boolean success = false;
            // Stored in loadTask, so onDestroy sees status SAVING and leaves it running, while a
            // CANCEL intent still flags it.
            loadTask = new Playlist.PlaylistLoader(playlist);
            if (loadTask != null) {
                try {
                    loadTask.save(this, filename);
                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (success) {
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.dorsalio.mdfsdas.sarewe.Audio491429.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }
        }
        // Status is set before broadcastError because that method copies the current status into
        // the intent.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    /**
     * Updates both the field and the persisted copy; commit writes synchronously, so a static
     * reader sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences pref = getSharedPreferences("com.dorsalio.mdfsdas.sarewe.Audio491429.PlaylistManager", 0);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast carrying the current status, so callers set the status first; the
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dorsalio.mdfsdas.sarewe.Audio491429.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * Reads only the persisted status, so it works without a running service and reflects the last
     * status written.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    /**
     * True only while a LOAD or EXPAND is in progress; SAVING and any finished state give false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    /**
     * True only while a SAVE or EXPAND is in progress; an expansion that goes on to save passes
     * through EXPANDED first.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast from this service goes through this manager, which delivers only within
        // the app.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone so the file write is not cut off;
        // otherwise a pending or running loader is flagged cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((loadTask != null) &&  (loadTask.isPending() || loadTask.isRunning())) {
                loadTask.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
        }
        // The expander is cancelled only if it is still pending or running.
        if (expandTask != null) {
            if (expandTask.isPending() || expandTask.isRunning()) {
                expandTask.cancel();
            }
        }
        super.onDestroy();
    }
    /**
     * Runs on the IntentService worker thread, one intent at a time, and dispatches on the action.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dorsalio.mdfsdas.sarewe.Audio491429.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // load, including an invalid filename.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFile = intent.getStringExtra("com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.FILENAME");
                // createLoadIntent always sets this extra, so the 24-hour default applies only to
                // intents built elsewhere.
                final long maxAgeMillisec = intent.getLongExtra("com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                24*60*60*1000);  // default: 24h
                if (playlistFile != null && !"".equals(playlistFile)) {
                    Playlist loaded = loadPlaylist(playlistFile, maxAgeMillisec);
                    boolean cancelledOrInterrupted = false;
                    // Cancellation is checked after the load returns, so a CANCEL that arrives
                    // mid-load replaces any result with CANCELLED_LOADING.
                    if (cancelled || (loadTask != null && loadTask.isCancelled())) {
                        cancelledOrInterrupted = true;
                    }
                    if (expandTask != null && expandTask.isCancelled()) {
                        cancelledOrInterrupted = true;
                    }

                    if (cancelledOrInterrupted) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFile, null);
                    } else {
                        // currentPlaylist is replaced only on success; a failed load keeps the
                        // previous playlist.
                        if (loaded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.dorsalio.mdfsdas.sarewe.Audio491429.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = loaded;
                            broadcast.putExtra("com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.FILENAME", playlistFile);
                            broadcast.putExtra("com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            Intent broadcast = new Intent();
                            // The status extra carries the reason nothing was loaded, such as
                            // STALE or NOT_FOUND, as left by loadPlaylist.
                            broadcast.setAction("com.dorsalio.mdfsdas.sarewe.Audio491429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.FILENAME", playlistFile);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    // A null or empty filename fails without any load being attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFile, null);
                }
            } else if ("com.dorsalio.mdfsdas.sarewe.Audio491429.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so that every check and the expansion work on one playlist
                // even if currentPlaylist is reassigned meanwhile.
                final Playlist unexpanded = currentPlaylist;
                if (unexpanded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String firstPlaylistId = unexpanded.id;
                final int filesResId = intent.getIntExtra("com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.FILENAME");
                boolean save = false;
                // Saving after expansion needs the SAVE_AFTER_EXPANDING flag to be true and a
                // filename other than empty.
                if (!"".equals(filename) && intent.getBooleanExtra("com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    save = true;
                }
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpanded.id);
                    return;
                } else {
                    if (unexpanded != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander keeps the original id and name and gets the remaining
                            // metadata copied below, so only the tracks come from the resource
                            // arrays.
                            expandTask = new Playlist.PlaylistExpander(unexpanded.id,
                                                                            unexpanded.name);
                            if (expandTask != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                expandTask.author = unexpanded.author;
                                expandTask.imageUrl = unexpanded.imageUrl;
                                expandTask.ownerClassName = unexpanded.ownerClassName;
                                expandTask.description = unexpanded.description;
                                expandTask.source = unexpanded.source;
                                // Runs synchronously on the worker thread; a CANCEL during this
                                // call is caught by the isCancelled check below.
                                expandedPlaylist = expandTask.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                if (expandTask != null && expandTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, firstPlaylistId);
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // This receives expandedPlaylist, not the playlist as it was before
                        // expansion.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.dorsalio.mdfsdas.sarewe.Audio491429.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers that
                            // call getCurrentPlaylist get the expanded version.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after PLAYLIST_EXPANDED is sent, so the status moves on
                        // from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, firstPlaylistId);
                    }
                }
            } else if ("com.dorsalio.mdfsdas.sarewe.Audio491429.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again; a null currentPlaylist leads to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String toFile = intent.getStringExtra("com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, toFile);
            } else if ("com.dorsalio.mdfsdas.sarewe.Audio491429.PlaylistManager.action.CANCEL".equals(action)) {
                // this is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
     * worker thread is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dorsalio.mdfsdas.sarewe.Audio491429.PlaylistManager.action.CANCEL".equals(action)) {
                // The flags are set before stopSelf, so the worker sees them when its current step
                // returns.
                cancelled = true;
                if (loadTask != null) {
                    loadTask.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                stopSelf();
            }
        }
        // Each intent, CANCEL included, is still queued for onHandleIntent, where CANCEL does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
