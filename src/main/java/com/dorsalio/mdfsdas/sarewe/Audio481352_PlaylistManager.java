/*
 * Runs playlist work in the background: ACTION_LOAD reads a playlist file, ACTION_EXPAND builds a
 * larger playlist from string-array resources, and ACTION_SAVE writes the current playlist to a
 * file. As an IntentService, it handles these intents one at a time on a worker thread.
 * ACTION_CANCEL is instead handled on the main thread in onStartCommand, where it flags the
 * running loader or expander. Each step writes a PlaylistStatus both to a field and to
 * SharedPreferences, so the static isLoading/isSaving helpers can query progress from any context.
 * A static current playlist links the actions: LOAD and EXPAND replace it, EXPAND and SAVE read
 * it, and results go out as local broadcasts.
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

public class Audio481352_PlaylistManager extends IntentService {

	// Actions
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	// Intent extras
	public static final String EXTRA_FILENAME = "com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.SAVE_AFTER_EXPANDING";  // boolean
	public static final String EXTRA_STATUS = "com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	// Extra values
	public static final long EXTRA_MAX_AGE_NONE = 0;
	/**
	 * 1000*60*60*24 = 86,400,000 ms, which still fits in an int before widening to long. It is
	 * also the default when a LOAD intent has no max-age extra.
	 */
	public static final long EXTRA_MAX_AGE_ONE_DAY = 1000 * 60 * 60 * 24;

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Kept in a field so onStartCommand and onDestroy, on the main thread, can mark a running load
	 * or save as cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives any one service instance and is shared with the static accessors.
	 */
	private static Playlist currentPlaylist;

	public Audio481352_PlaylistManager() {
		super("Audio481352_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Creates an intent that makes this service load the given
	 * playlist file, whatever its age.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio481352_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Max age 0 makes loadPlaylist accept the file whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, EXTRA_MAX_AGE_NONE);
		return intent;
	}

	// Load a playlist file; returns null if it is missing, stale or could not be read.
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		// Stored in the field before loading so a CANCEL arriving meanwhile can reach this loader.
		Audio481352_PlaylistManager.this.loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return(null);
		}

		PlaylistStatus newStatus = null;

		try {

			// Taken before the load, so age is measured from when the request started.
			long timeInMillis = System.currentTimeMillis(); // current system time in milliseconds

			loader.load(this, filename);
			if (loader.isCancelled() || loader.isFailed()) {
				setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				return(null);
			}

			// Check if the playlist has expired.
			long age = timeInMillis - loader.timestamp;
			// Only checked when a limit is set. For example, with a one-day limit and a file
			// timestamp 25 hours old, age is 90,000,000 > 86,400,000, so the status is STALE. A
			// negative age, meaning a timestamp in the future, is also treated as stale.
			if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
				// Too old or too new
				setStatus(PlaylistStatus.STALE);
				return(null);
			}

			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// Hand the loaded playlist to AudioService.
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e) {
			// The status is set after the try block, so playlist stays null and the caller sees
			// why through status.
			newStatus = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException e) {
			e.printStackTrace();
			newStatus = PlaylistStatus.ERROR_LOADING;
		}

		if (newStatus != null) {
			setStatus(newStatus);
		}

		return playlist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences name and mode 0 (private) must match setStatus, or reads would miss the
		// stored status.
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.dorsalio.mdfsdas.sarewe.Audio481352.PlaylistManager", 0);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			String statusName = sharedPreferences.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()
					);
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant name.
			status = PlaylistStatus.valueOf(statusName);
		}
		return(status);
	}
	
	/**
	 * A static method, so the static constant initializers above can call it. Every action and
	 * broadcast name shares this prefix.
	 */
	public static String getActionPrefix() {
		return "com.dorsalio.mdfsdas.sarewe.Audio481352.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio481352_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		boolean saved = false;
		if (playlist != null) {
			// A null or empty filename falls through to the ERROR_SAVING path below.
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// Replaces the loader field with one wrapping the playlist. onDestroy skips
				// cancelling it while status is SAVING.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) {
					try {
						loader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						saved = true;
						// Notify any interested parties that the playlist has been saved.
						Intent intent = new Intent();
						intent.setAction(BROADCAST_PLAYLIST_SAVED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(intent);
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// Reached when the playlist is null, the filename is empty, or save threw IOException. All
		// three report ERROR_SAVING.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit() writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences("com.dorsalio.mdfsdas.sarewe.Audio481352.PlaylistManager",
				0);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the failure status first, so EXTRA_STATUS carries the reason for the error.
		intent.putExtra(Audio481352_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Audio481352_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audio481352_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return PlaylistStatus.EXPANDING.equals(readStatus(contextWrapper));
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// An expansion counts as loading here, and also as saving below, so either check reports
		// it as busy.
		return PlaylistStatus.LOADING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return PlaylistStatus.SAVING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcaster to notify interested parties-such as the Activity-
		// of the results of the requested work.
		broadcaster = LocalBroadcastManager.getInstance(Audio481352_PlaylistManager.this);
	}

	@Override
	public void onDestroy() {

		// A loader used for saving is left alone, so a save in progress is not cut short when the
		// service is destroyed.
		if (!PlaylistStatus.SAVING.equals(status)
				&& loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
		}
		if (expander != null
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}


	// Called on a worker thread
	@Override
	protected void onHandleIntent(Intent intent) {

		// The system can deliver a null intent; there is nothing to do in that case.
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			
			/*
			 * Load a playlist file and broadcast the playlist to any interested parties-such as
			 * an Activity that asked for it.
			 */

			setStatus(PlaylistStatus.LOADING);

			// Try to load the playlist file.
			Playlist playlist = null;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, the limit defaults to one day, whereas createLoadIntent passes 0
			// to disable it.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, EXTRA_MAX_AGE_ONE_DAY);
			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation may have come from onStartCommand while loadPlaylist ran. In that
				// case the playlist is discarded and CANCELLED_LOADING is reported instead.
				if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
					// Broadcast the playlist.
					if (playlist != null) {
						Intent playlistIntent = new Intent();
						playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced only on a successful, uncancelled load.
						Audio481352_PlaylistManager.currentPlaylist = playlist;
						playlistIntent.putExtra(EXTRA_FILENAME, filename);
						playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(playlistIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Broadcast the "not loaded" message if unable to get a playlist.
			if (playlist == null) {
				Intent playlistIntent = new Intent();
				playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistIntent.putExtra(EXTRA_STATUS, status.name());
				playlistIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(playlistIntent);
			}

		}
		else if (ACTION_EXPAND.equals(action)) {
			
			/*
			 * Expand the current playlist with entries from string array resources.
			 */

			setStatus(PlaylistStatus.EXPANDING);

			// Depends on an earlier LOAD or setCurrentPlaylist having set the static playlist.
			Playlist sourcePlaylist = Audio481352_PlaylistManager.currentPlaylist;
			Playlist playlist = null;

			if (sourcePlaylist == null) {
				// If there's no current playlist, then trying to expand it makes no sense.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String sourcePlaylistId = sourcePlaylist.id;

			// Expand the playlist.
			int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename still passes the empty check here. savePlaylist then rejects it and
			// reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			}
			else if (sourcePlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// Stored in the field so onStartCommand can cancel it. It keeps the source id
					// and name, and the lines below copy the rest of the metadata.
					expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
					if (expander != null) {
						String files[] = resources.getStringArray(filesArrayId);
						String titles[] = resources.getStringArray(titlesArrayId);
						String descriptions[] = resources.getStringArray(descriptionsArrayId);
						String trackTypes[] = resources.getStringArray(trackTypesArrayId);
						expander.description = sourcePlaylist.description;
						expander.link = sourcePlaylist.link;
						expander.author = sourcePlaylist.author;
						expander.imageUrl = sourcePlaylist.imageUrl;
						expander.ownerClassName = sourcePlaylist.ownerClassName;
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// expand() may have been cancelled from the main thread partway through. Its result is
			// then ignored.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylistId);
				return;
			}

			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService is given the expanded playlist.
				AudioService.onPlaylistExpanded(playlist);

				// Broadcast a message letting interested parties know that the playlist expanded.
				if (playlist != null) {
					Intent playlistIntent = new Intent();
					playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist becomes current before any save, so a later
					// ACTION_SAVE writes the expanded version.
					Audio481352_PlaylistManager.currentPlaylist = playlist;
					playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(playlistIntent);
				}

				// The save runs after the EXPANDED broadcast, so a save failure leaves the status
				// at ERROR_SAVING despite the successful expansion.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourcePlaylistId);
				return;
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			
			/*
			 * Save the playlist.
			 */

			setStatus(PlaylistStatus.SAVING);

			// savePlaylist sets SAVING again. If no playlist is current, it reports ERROR_SAVING.
			savePlaylist(Audio481352_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

		}
		else if (ACTION_CANCEL.equals(action)) {

			// Done in onStartCommand()

		}

	}

	// This happens on the main UI thread.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread before the intent is queued, so it can reach work already
		// running on the worker thread. The CANCEL intent itself is still queued and does nothing
		// in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which repeats the cancel checks for anything still
			// pending.
			stopSelf();
		}

		// The superclass queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}
}
