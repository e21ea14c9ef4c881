/*
 * Loads, expands and saves playlists on the IntentService worker thread. Progress is recorded as a
 * PlaylistStatus in a volatile field and in private shared preferences, so other components can
 * read it through the static predicates, even after the service stops. onHandleIntent chooses the
 * job from the intent action and stores each result in the static currentPlaylist, so a later
 * EXPAND or SAVE works on it. Results and failures go out as local broadcasts. A cancel intent is
 * acted on in onStartCommand on the main thread, which flags cancellation and stops any loader or
 * expander the worker is running.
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

public class Audio491430_PlaylistManager extends IntentService {
	/**
	 * These four fields are written on the worker thread and read by onStartCommand and onDestroy
	 * on the main thread, so they are volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast send
	 * its name as the failure reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent; nothing shown resets it, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/* The playlist to be used by the player. */
	private static Playlist currentPlaylist;

	
	/*
	 * Constants.
	 */

	// Action prefix.
	public static String getActionPrefix() {
		// The trailing dot lets the action and broadcast names below be appended directly;
		// getStatus and setStatus strip that dot to name their preferences file.
		return "com.dorsalio.mdfsdas.sarewe.Audio491430.PlaylistManager.";
	}
	
	// Actions. Use the action prefix as a prefix.
	final private static String actionPrefix = getActionPrefix();
	
	final private static String ACTION_LOAD = actionPrefix + "action.LOAD";
	final private static String ACTION_EXPAND = actionPrefix + "action.EXPAND";
	final private static String ACTION_SAVE = actionPrefix + "action.SAVE";
	final private static String ACTION_CANCEL = actionPrefix + "action.CANCEL";
	
	// Broadcasts. Use the action prefix as a prefix.
	final public static String BROADCAST_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
	final public static String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	final public static String BROADCAST_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
	final public static String BROADCAST_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
	final public static String BROADCAST_ERROR = actionPrefix + "broadcast.ERROR";

	// Extras.
	final public static String EXTRA_FILENAME = "com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.FILENAME";
	final private static String EXTRA_MAX_AGE_MILLISECS = "com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final private static String EXTRA_STATUS = "com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.STATUS";
	final public static String EXTRA_PLAYLIST_ID = "com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.PLAYLIST_ID";
	final private static String EXTRA_FILES_RES_ID = "com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.FILES_RES_ID";
	final private static String EXTRA_TITLES_RES_ID = "com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.TITLES_RES_ID";
	final private static String EXTRA_DESCRIPTIONS_RES_ID = "com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final private static String EXTRA_TRACK_TYPES_RES_ID = "com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	final private static String EXTRA_SAVE_AFTER_EXPANDING = "com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	
	

	/*
	 * Constructor.
	 */

	public Audio491430_PlaylistManager() {
		super("Audio491430_PlaylistManager");
	}
	
	
	/*
	 * Intent-creator functions.
	 */
	
	static Intent createLoadIntent(Context context, String filename) {
		// Builds an explicit intent for this service with a max age of 0, which turns off the
		// staleness check in loadPlaylist. A LOAD intent without that extra gets the one-day
		// default in onHandleIntent instead.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio491430_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		// Set the "don't go stale" value.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	
	/*
	 * getters/setters.
	 */

	static PlaylistStatus getStatus(ContextWrapper context_wrapper) {
		// Returns UNKNOWN when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Fetch the status from the shared preferences.
		SharedPreferences prefs = context_wrapper.getSharedPreferences(actionPrefix.substring(0, actionPrefix.lastIndexOf('.')), Context.MODE_PRIVATE);
		// Only names written by setStatus are expected; PlaylistStatus.valueOf throws
		// IllegalArgumentException for any other string.
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}

	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first, so a broadcastError that follows reports this status.
		status = newStatus;

		// Set the status in the shared preferences.
		SharedPreferences prefs = this.getSharedPreferences(actionPrefix.substring(0, actionPrefix.lastIndexOf('.')), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so getStatus in another component sees the new
				// value as soon as this returns; blocking is acceptable on the worker thread.
				editor.commit();
			}
		}
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context_wrapper) {
		PlaylistStatus status = getStatus(context_wrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context_wrapper) {
		PlaylistStatus status = getStatus(context_wrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context_wrapper) {
		return (getStatus(context_wrapper) == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns the loaded playlist only on success, with status FRESH and AudioService notified.
	 * Every other outcome returns null with the reason left in status: CANCELLED_LOADING,
	 * ERROR_LOADING, STALE or NOT_FOUND.
	 */
	private Playlist loadPlaylist(String filename, long max_age_milliseconds) {
    	Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			// FileNotFoundException is caught before its superclass IOException, so a missing file
			// is reported as NOT_FOUND rather than ERROR_LOADING.
			try {
				// Taken before the load, so the file's age is measured from when loading began.
				long current_time = System.currentTimeMillis();
				
				// Load the playlist.
				loader.load(this, filename);

				// Check that we haven't been cancelled before handling the loaded playlist.
				if (loader.isCancelled() || loader.isFailed()) {
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
					return playlist;
				}

				// If max_age_milliseconds > 0 then ensure that the playlist has not been loaded longer ago than this.
				// (A value of 0 means that the age of the file doesn't matter.)
				if (max_age_milliseconds > 0) {
					// Example: with the one-day default of 86,400,000 ms and a timestamp two days
					// old, the age is 172,800,000 ms, which exceeds the limit, so the result is
					// STALE. A timestamp later than current_time gives a negative age and is also
					// STALE.
					long file_age_millisecs = current_time - loader.timestamp;
					if ((file_age_millisecs < 0) || (file_age_millisecs > max_age_milliseconds)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
				}
				
				// OK, we've loaded a result. Return it.
				playlist = loader.getPlaylist(this);
	    		setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
			catch (FileNotFoundException e) {
				// The playlist file doesn't exist.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
    	
    	return playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast. On success, status becomes SAVED and the filename is broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Make sure the status isn't left over from a previous operation.
			setStatus(PlaylistStatus.SAVING);
			
			// The loader also does the saving.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					// Save the playlist.
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Notify any activity that is listening.
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					// Returning here keeps a successful save from falling through to the error
					// path below.
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			else
				return;
		}		
	
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Must be called after setStatus, because the broadcast carries the current status as the
	 * failure reason.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlist_id != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		broadcastManager.sendBroadcast(intent);
	}

	
	/*
	 * Overridden functions.
	 */

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since every broadcast in this service goes through
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	

	/**
	 * A running save is allowed to finish; a loader is cancelled by writing its state directly,
	 * and an expander is cancelled in any case.
	 */
	@Override
	public void onDestroy() {
		// Let a running save operation finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	
	/*
	 * Processes incoming intents.
	 */
	
    @Override protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
        	final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
	    		// Set before validation, so isLoadingOrExpanding reports true for the whole
	    		// attempt.
	    		setStatus(PlaylistStatus.LOADING);
	    		
	    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		final long max_age_milliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);	// 1 day default
	    		
	    		if (filename == null || "".equals(filename)) {
	    			// Intent wasn't correctly formed.
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);
	    			return;
	    		}

	    		// Load the playlist
	    		Playlist playlist = loadPlaylist(filename, max_age_milliseconds);
	    		
	    		// Checked after the load because a cancel can arrive on the main thread while it
	    		// runs. The expander field may still hold one from an earlier EXPAND, and its
	    		// cancelled state counts too.
	    		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	    			setStatus(PlaylistStatus.CANCELLED_LOADING);
	    			broadcastError(filename, null);
	    			return;
	    		}
				
				if (playlist != null) {
					if (playlist != null) {
						// Notify any activity that is listening.
						Intent broadcast_intent = new Intent();
						broadcast_intent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
						// Published here so that EXPAND and SAVE intents queued behind this one
						// act on the loaded playlist.
						currentPlaylist = playlist;
						broadcast_intent.putExtra(EXTRA_FILENAME, filename);
						broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast_intent);
					}
    				return;
				}
				else {
					// Notify any activity that is listening.
					Intent broadcast_intent = new Intent();
					broadcast_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
					// Tells receivers why nothing was loaded, for example NOT_FOUND or STALE.
					broadcast_intent.putExtra(EXTRA_STATUS, status.name());
					broadcast_intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast_intent);
    				return;
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
	    		setStatus(PlaylistStatus.EXPANDING);

	    		// A playlist to expand must exist.
    			Playlist source = currentPlaylist;
	    		if (source == null) {
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
	    			return;
				}	    		
	    		
	    		// Kept so error broadcasts can still name the original playlist after
	    		// currentPlaylist changes.
	    		String source_id = source.id;
	    		
	    		// Template resources to be expanded must be supplied.
				final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				// If saving afterwards, a filename must be specified.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean save_afterwards = false;
				// A null filename passes this test because "".equals(null) is false. A save
				// requested with no filename therefore reaches savePlaylist, which reports
				// ERROR_SAVING.
				if (!"".equals(filename))
					save_afterwards = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist playlist = null;
				
				// Checked before the resources are read, so a cancel that arrived earlier skips
				// the expansion work.
				if (cancelled) {
	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, source.id);
	    			return;
				}
				else {
					if (source != null) {
						Resources res = this.getResources();					
						if (res != null) {
							// Get the template resources.
							expander = new Playlist.PlaylistExpander(source.id, source.name);
						
							if (expander != null) {
								
								final String[] itemizable_files = res.getStringArray(files_res_id);
								final String[] itemizable_titles = res.getStringArray(titles_res_id);
								final String[] itemizable_descriptions = res.getStringArray(descriptions_res_id);
								final String[] itemizable_track_types = res.getStringArray(track_types_res_id);

								// Copy some of the properties of the Playlist being expanded
								// to the PlaylistExpander object.
								expander.description = source.description;
								expander.link = source.link;
								expander.author = source.author;
								expander.imageUrl = source.imageUrl;
								expander.ownerClassName = source.ownerClassName;
									
								// Expand the playlist and get the result.
								playlist = expander.expand(itemizable_files, itemizable_titles, itemizable_descriptions, itemizable_track_types).build();
							}
						}
					}
				}

				// A cancelled expander discards any playlist it built; currentPlaylist keeps the
				// source.
				if (expander != null && expander.isCancelled()) {
	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, source_id);
	    			return;
	    		}
				
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told first, before currentPlaylist is replaced and receivers
					// are notified.
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {
						// Notify any activity that is listening.
						Intent broadcast_intent = new Intent();
						broadcast_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast_intent);
					}
    				
    				if (save_afterwards && playlist != null) {
    					// savePlaylist replaces EXPANDED with SAVING and then SAVED or
    					// ERROR_SAVING, so its broadcast follows the expanded one.
    					savePlaylist(playlist, filename);
    					return;
    				}
					
					return;
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, source_id);
					return;
				}
			}
			else if (ACTION_SAVE.equals(action)) {
	    		// savePlaylist sets SAVING again itself; if currentPlaylist is null, it ends with
	    		// ERROR_SAVING.
	    		setStatus(PlaylistStatus.SAVING);
	    		
	    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
				return;
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
    	}
    }
	
	/**
	 * Runs on the main thread for every start, before the intent joins the worker queue, so a
	 * cancel takes effect while an earlier job is still running. The cancel intent is still queued
	 * by super, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int start_id) {
		final String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if (loader != null) {
				// The loader is cancelled by writing its state, the same way onDestroy does; the
				// expander is cancelled through its cancel method.
				loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		
    	return super.onStartCommand(intent, flags, start_id);
	}
	
}
