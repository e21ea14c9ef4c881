/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. onHandleIntent dispatches by action to
 * loadPlaylist, to the inline expand step, or to savePlaylist. Each stage records a PlaylistStatus
 * through setStatus, both in the volatile field and in private shared preferences, so other
 * components can query the phase through readStatus and the is* helpers. A successful load or
 * expand is kept in the static currentPlaylist, which later EXPAND and SAVE requests read, so a
 * load has to succeed before those can work on a playlist. CANCEL is acted on in onStartCommand on
 * the main thread, where it flags the running loader or expander instead of waiting in the queue.
 */
package com.dorsalio.mdfsdas.sarewe;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio491431_PlaylistManager extends IntentService {
    /**
     * Loader for the current load or save, replaced on each one; volatile because onDestroy and
     * onStartCommand read it on the main thread while the worker thread assigns it.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by CANCEL in onStartCommand and never cleared here, so every later LOAD and EXPAND
     * handled by the same service instance reports a cancel.
     */
    private volatile boolean cancelled;
    /**
     * Last phase reached; broadcastError and PLAYLIST_NOT_LOADED copy its name into EXTRA_STATUS,
     * so it must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it is shared by all instances and keeps its value after this service is
     * destroyed, for as long as the process lives.
     */
    private static Playlist currentPlaylist;

    public static String getActionPrefix() {
        return ("com.dorsalio.mdfsdas.sarewe.Audio491431.PlaylistManager.");
    }

    /**
     * Command actions and broadcast actions share this prefix, e.g. ACTION_LOAD is the prefix
     * followed by "action.LOAD".
     */
    private static final String ACTION_PREFIX = Audio491431_PlaylistManager.getActionPrefix();
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PREFERENCES_FILE = "com.dorsalio.mdfsdas.sarewe.Audio491431.PlaylistManager";
    private static final String LOCAL_PREF_STATUS = "STATUS";

    public Audio491431_PlaylistManager() {
        super("Audio491431_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader is not flagged, so a save already in progress is left to
        // complete; loads are interrupted.
        if ((status != PlaylistStatus.SAVING) && (store != null)) {
            if (store.isPending() || store.isRunning()) {
                // Interrupt loading/saving
                store.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                // Interrupt expanding
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
            // effect at once even while onHandleIntent is busy with another intent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // Queues every intent, CANCEL included, for onHandleIntent, which then does nothing for
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Creates an intent that makes this service load the playlist stored in the given file,
     * without an age limit. If the service is already performing a task this action will be queued.
     *
     * If the playlist could not be loaded, a PLAYLIST_NOT_LOADED intent will be broadcast
     * using LocalBroadcastManager.
     *
     * @see IntentService
     * @see LocalBroadcastManager
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                com.dorsalio.mdfsdas.sarewe.Audio491431_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the age check in loadPlaylist, which only applies it when maxAgeMillis >
        // 0; without this extra the handler would use a 24 hour limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Assigned before loading starts so a CANCEL or onDestroy on the main thread can reach
        // this loader.
        store = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (store != null) {
            try {
                // Taken before the load, so the time spent reading the file does not count toward
                // the age.
                final long actualTimeMillis = System.currentTimeMillis();

                store.load(this, filename);

                if (store.isCancelled() || store.isFailed()) {
                    // Returns null with CANCELLED_LOADING or ERROR_LOADING set; the caller then
                    // reports the cancel, or PLAYLIST_NOT_LOADED with that status.
                    setStatus(store.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                    return (playlist);
                }

                // Example: now 1,000,000 and stored timestamp 400,000 give an age of 600,000 ms.
                final long ageMillis = actualTimeMillis - store.timestamp;

                if (maxAgeMillis > 0) {
                    // A negative age means the stored timestamp lies in the future, and it is
                    // treated as stale too; with a limit of 86,400,000, an age of 90,000,000
                    // returns null with STALE.
                    if (ageMillis < 0 || ageMillis > maxAgeMillis) {
                        setStatus(PlaylistStatus.STALE);
                        return (playlist);
                    }
                }

                // The playlist is built only after the cancel, failure and age checks pass.
                playlist = store.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // Inform AudioService about newly loaded playlist
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fnfx) {
                // Caught ahead of IOException because it is a subclass of it; a missing file gives
                // NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException iox) {
                iox.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return (playlist);
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);

        // Without the contains check an unwritten key would still yield UNKNOWN; valueOf throws
        // IllegalArgumentException if the stored text is not a constant name.
        if (pref != null && pref.contains(LOCAL_PREF_STATUS)) {
            status = PlaylistStatus.valueOf(pref.getString(LOCAL_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return (status);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Handles Intents sent to this service.
     *
     * Action LOAD broadcasts an intent with action PLAYLIST_LOADED using LocalBroadcastManager
     * as soon as the playlist could be loaded. If the playlist could not be found or an
     * error occurred during loading, a broadcast intent with action PLAYLIST_NOT_LOADED will be
     * broadcast.
     *
     * Action EXPAND broadcasts an intent with action PLAYLIST_EXPANDED after expanding the current
     * playlist. If the EXTRA_SAVE_AFTER_EXPANDING extra is true and EXTRA_FILENAME is not "",
     * the expanded playlist is saved to that file afterwards. Errors occurring while saving the
     * expanded playlist will be broadcast in an intent with action ERROR.
     *
     * Action SAVE broadcasts an intent with action PLAYLIST_SAVED after saving the current playlist
     * (loaded, saved or expanded) to file.
     *
     * Action CANCEL tries to stop the current action.
     *
     * @param intent Intent triggering this service's execution.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String filename;

            if (ACTION_LOAD.equals(action)) {
                // Written first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms applies only when the extra is absent.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                Playlist playlist = null;

                // Null or empty filename: ERROR_LOADING plus an ERROR broadcast, which carries a
                // filename extra only for the empty string.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancelled loading playlist?
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(Audio491431_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before sending so a receiver calling getCurrentPlaylist
                                // sees the new playlist.
                                Audio491431_PlaylistManager.setCurrentPlaylist(playlist);
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcaster.sendBroadcast(broadcast);
                            }
                        } else {
                            // Notify any listeners that playlist could not be loaded
                            Intent broadcast = new Intent();
                            broadcast.setAction(Audio491431_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status here was left by loadPlaylist: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);

                            broadcaster.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works only after an earlier successful load or expand has set
                // currentPlaylist.
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist expandedPlaylist = null;
                    String playlistId = currentPlaylist.id;
                    // Each resource ID defaults to 0; getStringArray throws
                    // Resources.NotFoundException for an ID that does not exist, so callers have
                    // to supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check; savePlaylist later rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Cancelled expanding playlist?
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // A new expander per request, kept in the field so CANCEL and
                                // onDestroy can cancel it.
                                this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                                if (this.expander != null) {
                                    final String[] filenames = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // Expand current playlist
                                    this.expander.description = currentPlaylist.description;
                                    this.expander.link = currentPlaylist.link;
                                    this.expander.author = currentPlaylist.author;
                                    this.expander.imageUrl = currentPlaylist.imageUrl;
                                    this.expander.ownerClassName = currentPlaylist.ownerClassName;
                                    // The four arrays are passed in the same order as the resource
                                    // IDs were read.
                                    expandedPlaylist = this.expander.expand(filenames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // The cancel check comes first, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Inform AudioService about updated playlist
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(Audio491431_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio491431_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcaster.sendBroadcast(broadcast);
                        }

                        // Saving follows the PLAYLIST_EXPANDED broadcast, so listeners see it
                        // before PLAYLIST_SAVED or an ERROR from the save.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds, whether from a load or an expand; null
                // gives ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Rejects a null playlist or a null or empty filename with ERROR_SAVING, sending ERROR
        // without writing anything.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Setting SAVING before replacing store makes onDestroy leave this loader alone.
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistLoader(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    // Notify any listeners that playlist could be saved
                    Intent broadcast = new Intent();
                    broadcast.setAction(Audio491431_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(broadcast);
                } catch (IOException iox) {
                    iox.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so readStatus called right afterwards from another component
     * sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences pref = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(LOCAL_PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers set the status first; the filename and playlist id extras
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio491431_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns the static playlist shared by all instances, or null before any successful load or
     * expand.
     */
    static Playlist getCurrentPlaylist() {
        return (currentPlaylist);
    }

    /**
     * These helpers read the persisted preference, not the field, so they need no running service
     * instance and report the last status written.
     */
    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * True for LOADING or EXPANDING; every other status, UNKNOWN included, gives false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING));
    }

    /**
     * True for SAVING or EXPANDING; a finished save shows SAVED and gives false.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING));
    }
}
