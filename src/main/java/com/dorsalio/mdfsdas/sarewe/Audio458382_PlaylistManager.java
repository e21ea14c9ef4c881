/*
 * Runs playlist work as an IntentService. Load, expand and save requests arrive as intents and are
 * handled one after another on a worker thread by onHandleIntent, while a cancel request is acted
 * on at once in onStartCommand. Loading and saving go through a Playlist.PlaylistLoader and
 * expansion through a Playlist.PlaylistExpander, with results sent as local broadcasts carrying
 * file name, playlist id and status extras. The playlist in effect sits in a static field, so an
 * expand or save acts on whatever the last successful load or expand left there. Each status
 * change is also stored in private shared preferences for getStatus.
 */
package com.dorsalio.mdfsdas.sarewe;

import static com.dorsalio.mdfsdas.sarewe.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists and reports the
 * results through local broadcasts.
 * 
 * <p>
 * <b>ACTION_LOAD</b>: loads the playlist from the file named in the intent.
 * If the max age specified in the intent is greater than zero, a file older
 * than the max age is reported as stale and not loaded.<br>
 * <br>
 * <b>ACTION_EXPAND</b>: expands the current playlist with the files, titles,
 * descriptions and track types from the string array resources named in the
 * intent, and saves the expanded playlist if the intent asks for it and names
 * a non-empty file.<br>
 * <br>
 * <b>ACTION_SAVE</b>: saves the current playlist to the file named in the
 * intent.<br>
 * <br>
 * <b>ACTION_CANCEL</b>: cancels loading or expanding in progress.
 * 
 * @see Audio458382
 * 
 */
public class Audio458382_PlaylistManager extends IntentService {

	/* Constructor ************************************************************************ */
	
	public Audio458382_PlaylistManager() {
		// IntentService uses TAG as the name of its worker thread.
		super( TAG );
	}
	


	/* Life-cycle methods ***************************************************************** */


	@Override
	public void onCreate() {
		super.onCreate();
		// Set here, before any intent is handled, because every broadcast in this class goes
		// through it.
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}


	/**
	 * A kind of "destroy" method to kill all processing in the process
	 */
	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader is the one savePlaylist created for writing, so
		// it is left to finish; only a pending or running load or expansion is cancelled.
		if ( status != SAVING && loader != null && ( loader.isPending() || loader.isRunning() ) )
			loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
		if ( expander != null  && ( expander.isPending() || expander.isRunning() ) )
			expander.cancel();
		super.onDestroy();
	}
	


	@Override
	protected void onHandleIntent( Intent intent ) {
		// IntentService can hand over a null intent when the service is restarted; nothing is done
		// then.
		if ( intent != null ) {
			final String action = intent.getAction();
			
			if ( ACTION_LOAD.equals( action ) ) {
				String playlistId = null;
				
				// LOADING is stored first so other components see a load in progress while the
				// file is read.
				setStatus( LOADING );
				final String playlistFile = intent
						.getStringExtra( EXTRA_FILENAME );
				// Without this extra the limit is DEFAULT_MAX_AGE; zero or less, as
				// createLoadIntent sends, accepts a file of any age.
				final long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE );

				// playlistId is still null here, so the error broadcast carries only ERROR_LOADING
				// and, when not null, the empty file name.
				if ( playlistFile == null || "".equals( playlistFile ) ) {
					setStatus( ERROR_LOADING );
					broadcastError( playlistFile, playlistId );
					return;
				}

				final Playlist playlist = loadPlaylist( playlistFile, maxAge );

				// These flags may have been set on the main thread by onStartCommand or onDestroy
				// while the load ran.
				final boolean loaderCancelled = loader != null && loader.isCancelled();
				final boolean expanderCancelled = expander != null && expander.isCancelled();

				// Broadcast an error if this service, the loader or the
				// expander was cancelled.
				if ( cancelled || loaderCancelled || expanderCancelled ) {
					// Cancellation is checked before the null playlist, so a cancelled load is
					// reported through ERROR_ACTION rather than PLAYLIST_NOT_LOADED.
					setStatus( CANCELLED_LOADING );
					broadcastError( playlistFile, playlistId );
					return;
				}

				// Broadcast playlist not loaded if playlist did not load.
				if ( playlist == null ) {
					// The status extra carries the reason loadPlaylist set, such as STALE or
					// NOT_FOUND.
					intent = new Intent();
					intent.setAction( PLAYLIST_NOT_LOADED_ACTION );
					intent.addCategory( Intent.CATEGORY_DEFAULT );
					intent.putExtra( EXTRA_STATUS, status.name() );
					intent.putExtra( EXTRA_FILENAME, playlistFile );
					broadcastManager.sendBroadcast( intent );
					return;
				}

				// Broadcast playlist loaded
				if ( playlist != null ) {
					// Only a loaded playlist replaces currentPlaylist; a stale, missing or failed
					// load leaves the previous one in effect.
					intent = new Intent();
					intent.setAction( PLAYLIST_LOADED_ACTION );
					intent.addCategory( Intent.CATEGORY_DEFAULT );

					// Set instance's copy of associated playlist variables as
					// in-effect
					currentPlaylist = playlist;

					intent.putExtra( EXTRA_FILENAME, playlistFile );
					intent.putExtra( EXTRA_PLAYLIST_ID,
                           playlist.id );
					broadcastManager.sendBroadcast( intent );
				}
			} 
			else if ( ACTION_EXPAND.equals( action ) ) {
				
				setStatus( EXPANDING );
				
				Playlist playlist = null;
				
				String playlistId = null;
				// Expansion works on the playlist left by the last load or expand; with none,
				// ERROR_EXPANDING is broadcast with no file and no id.
				final Playlist unexpanded = currentPlaylist;

				if ( unexpanded == null ) {
					setStatus( ERROR_EXPANDING );
					broadcastError( null, null );
					return;
				}

				playlistId = unexpanded.id;
								
				// Each id must name a string array resource; the four arrays are read below and
				// handed to the expander together.
				final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
				final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
				final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
				final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// A null file name is not excluded here; savePlaylist then rejects it with
				// ERROR_SAVING and an error broadcast.
				final boolean saveAfterExpanding = !"".equals( filename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

				// A cancel that arrived before this point stops the work before any resources are
				// read.
				if ( cancelled ) {
					setStatus( CANCELLED_EXPANDING );
					broadcastError( null, unexpanded.id );
					return;
				}
				else {

					if ( unexpanded != null ) {

						// Expand the playlist.
						final Resources resources = getResources();

						if ( resources != null ) {

							// The expander is stored in the field before it runs so onStartCommand
							// and onDestroy can cancel it.
							expander = new Playlist.PlaylistExpander( unexpanded.id, unexpanded.name );

							if ( expander != null ) {

								final String[] files = resources
										.getStringArray( filesResId );
								final String[] titles = resources
										.getStringArray( titlesResId );
								final String[] descriptions = resources
										.getStringArray( descriptionsResId );
								final String[] trackTypes = resources
										.getStringArray( trackTypesResId );

								// carry over the settings of the unexpanded playlist
								expander.description = unexpanded.description;
								expander.link = unexpanded.link;
								expander.author = unexpanded.author;
								expander.imageUrl = unexpanded.imageUrl;
								expander.ownerClassName = unexpanded.ownerClassName;

								playlist = expander
										.expand( files,
                          titles,
                          descriptions,
                          trackTypes )
										.build();
							}
						}
					}
				}

				// A cancel during expand is reported even when a playlist was built, and that
				// playlist is then dropped.
				if ( expander != null && expander.isCancelled() ) {
					setStatus( CANCELLED_EXPANDING );
					broadcastError( null, playlistId );
					return;
				}

				if ( playlist != null ) {

					setStatus( EXPANDED );

					// AudioService is told of the new playlist before the broadcast goes out and
					// before any save.
					AudioService.onPlaylistExpanded( playlist );

					// Broadcast playlist expanded
					if ( playlist != null ) {
						intent = new Intent();
						intent.setAction( PLAYLIST_EXPANDED_ACTION );
						intent.addCategory( Intent.CATEGORY_DEFAULT );

						// Set instance's copy of associated playlist variables
						// as in-effect
						currentPlaylist = playlist;

						intent.putExtra( EXTRA_PLAYLIST_ID,
                             playlist.id );

						broadcastManager.sendBroadcast( intent );

					}

					// Saving comes after the expanded broadcast, so listeners learn of the
					// expansion even if the save then fails.
					if ( saveAfterExpanding ) {
						savePlaylist( playlist, filename );
					}
				}
				else {
					setStatus( ERROR_EXPANDING );
					broadcastError( null, playlistId );
				}
			} 
			else if ( ACTION_SAVE.equals( action ) ) {

				// SAVING is stored before the file name is checked; savePlaylist sets it again
				// only when it goes on to write.
				setStatus( SAVING );
				String filename = null;

				// Retrieve the playlist to save.
				final Playlist playlist = currentPlaylist;

				// Retrieve the filename used to save the playlist.
				filename = intent.getStringExtra( EXTRA_FILENAME );

				// A null currentPlaylist or a missing file name ends in ERROR_SAVING with an error
				// broadcast.
				savePlaylist( playlist, filename );
			}
			else if ( ACTION_CANCEL.equals( action ) ) {
				// The cancel was carried out in onStartCommand when this intent arrived, so
				// nothing is left to do on the worker thread.
				;
			}
		}
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the loader and expander while the worker thread may still be busy with an earlier
		// intent.
		if ( intent != null ) {
			if ( ACTION_CANCEL.equals( intent.getAction() ) ) {
				cancelled = true;
				if ( loader != null ) {
					loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
				}
				if ( expander != null ) {
					expander.cancel();
				}
				stopSelf(); // now
			}
		}
		// Every intent, cancel included, is passed on to IntentService for queuing.
		return super.onStartCommand( intent, flags, startId );
	}


	
	/* Package-level methods ************************************************************** */
	
	// static methods
	/**
	 * Returns an intent that loads the given playlist file regardless of its age.
	 */
	static Intent createLoadIntent( Context context, String playlistFile ) {
		final Intent intent = new Intent( ACTION_LOAD, null, context,
				Audio458382_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, playlistFile );
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
		return intent;
	}

	/**
	 * Returns the prefix of the playlist manager's action names.
	 */
	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * currentPlaylist is static, so a playlist set here is what the next expand or save of any
	 * instance acts on.
	 */
	static void setCurrentPlaylist( Playlist playlist ) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static PlaylistStatus getStatus( ContextWrapper context ) {
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences pref = context.getSharedPreferences(
				PLAYLIST_MANAGER_PREFERENCES_NAME,
				ContextWrapper.MODE_PRIVATE );
		if ( pref != null ) {
			if ( pref.contains( PLAYLIST_MANAGER_PREFS_STATUS ) ) {
				// The stored string is an enum name written by setStatus, so valueOf maps it back;
				// any other string under this key would make valueOf throw
				// IllegalArgumentException.
				status = PlaylistStatus.valueOf( pref.getString( PLAYLIST_MANAGER_PREFS_STATUS,
                                                         status.name() ) );
			}
		}
		return status;
	}
	
	static boolean isExpanding( ContextWrapper context ) {
		final PlaylistStatus status = getStatus( context );
		return status == EXPANDING;
	}
	
	static boolean isLoading( ContextWrapper context ) {
		final PlaylistStatus status = getStatus( context );
		// An expansion counts as loading here, and also as saving in isSaving.
		return status == LOADING || status == EXPANDING;
	}
	
	static boolean isSaving( ContextWrapper context ) {
		final PlaylistStatus status = getStatus( context );
		return status == SAVING || status == EXPANDING;
	}
	
	
	
	
	/* Private implementation ************************************************************* */
	
	private void broadcastError( String file, String playlistId ) {
		// The status comes from the field, so callers set it before calling this.
		final Intent intent = new Intent();
		intent.setAction( ERROR_ACTION );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_STATUS, status.name() );
		if ( file != null ) {
			intent.putExtra( EXTRA_FILENAME, file );
		}
		if ( playlistId != null ) {
			intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}
		broadcastManager.sendBroadcast( intent );
	}
	
	
	private Playlist loadPlaylist( String playlistFile, long maxAge ) {

		long lastModified = 0;
		Playlist playlist = null;

		// The loader is stored in the field before load so a cancel from the main thread can mark
		// it CANCELLED mid-load.
		loader = new Playlist.PlaylistLoader();
		if ( loader != null ) {
			try {
				// now is taken before reading, so time spent loading does not add to the file's
				// age.
				final long now = System.currentTimeMillis();
				loader.load( this, playlistFile );
				boolean loaderCancelled = loader.isCancelled() ||  loader.isFailed();
				if ( !loaderCancelled ) {
					lastModified = loader.timestamp;
					final long age = now - lastModified;
					// With maxAge 86,400,000 a file written 2 hours ago (age 7,200,000) is FRESH
					// and returned, while one written 2 days ago (172,800,000) is STALE and null;
					// a future timestamp gives a negative age and is STALE unless maxAge is zero
					// or less.
					if ( maxAge <= 0 || ( age >= 0 && age <= maxAge ) ) {
						playlist = loader.getPlaylist( this );
						setStatus( FRESH );
						AudioService.onPlaylistLoaded( playlist );
					}
					else {
						setStatus( STALE );
					}
				}
				else {
					// Cancellation is told apart from failure so the broadcast status shows which
					// one ended the load.
					setStatus( loader.isCancelled() ? CANCELLED_LOADING : ERROR_LOADING );
				}
			}
			catch ( final FileNotFoundException e ) {
				// FileNotFoundException is an IOException, so it has to be caught first to yield
				// NOT_FOUND instead of ERROR_LOADING.
				setStatus( NOT_FOUND );					
			}
			catch ( final IOException e ) {
				e.printStackTrace();
				setStatus( ERROR_LOADING );
			}
		}
	
		return playlist;
	}
	
	
	private void savePlaylist( Playlist playlist, String filename ) {
		// No playlist, a null name or an empty name skip writing and report ERROR_SAVING.
		if ( playlist != null && filename != null && ! "".equals( filename ) ) {

			setStatus( SAVING );

			// The loader field is reused for saving, which is why onDestroy leaves it alone while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader( playlist );
			if ( loader != null ) {
				try {
					loader.save( this, filename );
					// SAVED is stored before the broadcast, so listeners calling getStatus already
					// see it.
					setStatus( SAVED );
					// Broadcast playlist saved
					Intent intent = new Intent();
					intent.setAction( PLAYLIST_SAVED_ACTION );
					intent.addCategory( Intent.CATEGORY_DEFAULT );
					intent.putExtra( EXTRA_FILENAME, filename );
					broadcastManager.sendBroadcast( intent );
				}
				catch ( final IOException e ) {
					e.printStackTrace();
					setStatus( ERROR_SAVING );
					broadcastError( filename, null );
				}
			}
		} else {
			setStatus( ERROR_SAVING );
			broadcastError( filename, null );
		}
	}
	
	/**
	 * The field feeds this instance's broadcasts; the preference copy feeds getStatus for other
	 * callers.
	 */
	private void setStatus( PlaylistStatus status ) {

		this.status = status;

		final SharedPreferences pref = getSharedPreferences(
				PLAYLIST_MANAGER_PREFERENCES_NAME,
				ContextWrapper.MODE_PRIVATE );

		if ( pref != null ) {
			final SharedPreferences.Editor editor = pref.edit();
			if ( editor != null ) {
				editor.putString( PLAYLIST_MANAGER_PREFS_STATUS, status.name() );
				// commit writes synchronously, so the status is stored before the worker thread
				// takes its next step.
				editor.commit();
			}
		}
	}
	
	
	
	/* Static definitions ***************************************************************** */
	
	// Static intent and extra names
	static private final String PREFIX = "com.dorsalio.mdfsdas.sarewe"
			+ ".Audio458382.PlaylistManager.";

	/**
	 * getStatus and setStatus must use this same preference file for the status to be shared.
	 */
	private static final String PLAYLIST_MANAGER_PREFERENCES_NAME = "com.dorsalio.mdfsdas.sarewe.Audio458382.PlaylistManager";

	private static final String BROADCAST = "broadcast.";

	private static final String ERROR_ACTION                     = PREFIX+BROADCAST+"ERROR";
	private static final String PLAYLIST_EXPANDED_ACTION         = PREFIX+BROADCAST+"PLAYLIST_EXPANDED";
	private static final String PLAYLIST_LOADED_ACTION           = PREFIX+BROADCAST+"PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_ACTION       = PREFIX+BROADCAST+"PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED_ACTION            = PREFIX+BROADCAST+"PLAYLIST_SAVED";

	static final String EXTRA_FILENAME                  ="com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID              ="com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS         ="com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID              ="com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING      ="com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS                    ="com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.STATUS";
	static final String EXTRA_TITLES_RES_ID             ="com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID       ="com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID        ="com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.TRACK_TYPES_RES_ID";


	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
	 */
	private static final long DEFAULT_MAX_AGE = 24*60*60*1000L;	// 1 day
	
	private static final String ACTION = "action.";

	static final String ACTION_LOAD      = PREFIX+ACTION+"LOAD";
	static final String ACTION_EXPAND    = PREFIX+ACTION+"EXPAND";
	static final String ACTION_SAVE      = PREFIX+ACTION+"SAVE";
	static final String ACTION_CANCEL    = PREFIX+ACTION+"CANCEL";

	
	private static final String TAG = "Audio458382_PlaylistManager";
	
	private static final String PLAYLIST_MANAGER_PREFS_STATUS = "STATUS";
	
	
	
	/* Private variables ****************************************************************** */

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Volatile because onStartCommand and onDestroy change these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile PlaylistStatus status = UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Only onStartCommand writes this, setting it true on a cancel.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives a service instance and is what the next load, expand or save sees.
	 */
	private static Playlist currentPlaylist;

}
